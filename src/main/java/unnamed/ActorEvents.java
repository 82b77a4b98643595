package unnamed;

public class ActorEvents {
}
