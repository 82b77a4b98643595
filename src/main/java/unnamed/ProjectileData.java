package unnamed;

public class ProjectileData {
}
