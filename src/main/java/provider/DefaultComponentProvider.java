/*
 * Default ComponentProvider that adds no members to the interface.
 */
package provider;

import app.util.ComponentProvider;

public class DefaultComponentProvider implements ComponentProvider {
}
