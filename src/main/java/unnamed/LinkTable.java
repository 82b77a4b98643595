package unnamed;

public class LinkTable {
}
