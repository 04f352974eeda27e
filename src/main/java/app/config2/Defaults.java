/*
 * Package-private class with no members, fields or methods at all.
 */
package app.config2;

class Defaults
{
}
