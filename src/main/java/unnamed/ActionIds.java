package unnamed;

public interface ActionIds {
}
