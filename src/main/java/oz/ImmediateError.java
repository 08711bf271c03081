package oz;

/**
 * Marks an error that stops the current job at once (start-up and manager errors).
 */
public interface ImmediateError
{
}
