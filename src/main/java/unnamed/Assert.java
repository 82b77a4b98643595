package unnamed;

public class Assert {
}
