package app.config2;

/**
 * Base class of the positioning API clients.
 */
public abstract class BaseApi
{
    /**
     * Empty; subclasses such as AbstractWps do all setup in their own constructors.
     */
    protected BaseApi()
    {
    }
}
