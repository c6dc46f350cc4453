/*
 * A component in one configuration; it adds nothing to CElement.
 */
package dorriria.core;

import dorriria.core.conf.ConfSet;

public class ComponentCPart extends CElement {

    ComponentCPart(Component component, ConfSet configuration, ConfSet configurationSelected) {
        super(component, configuration, configurationSelected);
    }
}
