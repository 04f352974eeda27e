/*
 * Deprecated serializable type with no members, used only as a parameter.
 */
package app.config2;

import java.io.Serializable;

@Deprecated
public final class Request implements Serializable
{
}
