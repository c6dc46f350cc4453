package dorriria.api;

/**
 * The build tool as plugins see it.
 */
public interface IEBuild {
}
