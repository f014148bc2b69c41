/*
 * Default ServiceProvider with no members beyond the marker interface.
 */
package provider;

import service.ServiceProvider;

public class DefaultServiceProvider implements ServiceProvider {
}
