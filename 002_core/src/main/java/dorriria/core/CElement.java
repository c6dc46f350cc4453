package dorriria.core;

import dorriria.core.conf.ConfSet;

/**
 * An element built in one configuration.
 */
public abstract class CElement {

    public final Element element;
    public final ConfSet configuration;
    public final ConfSet configurationSelected;

    /**
     * What the element releases: a ModuleRelease for a module.
     */
    public Object release;

    /**
     * Set by the element's build plan when it resolves: ModuleCDependencies for a module.
     */
    Object dependencies;

    /**
     * dependencies stays null until the element's build plan resolves.
     */
    CElement(Element element, ConfSet configuration, ConfSet configurationSelected) {
        this.element = element;
        this.configuration = configuration;
        this.configurationSelected = configurationSelected;
    }

    public ConfSet getConfiguration() {
        return configuration;
    }

    /**
     * Null until this element's build plan has resolved it.
     */
    public Object getDependencies() {
        return dependencies;
    }

    public EclipseProject newEclipseProject() {
        return new EclipseProject(this);
    }

    @Override
    public String toString() {
        // An empty configuration prints the element alone; otherwise the element, a space, then
        // the configuration.
        return element + (configuration.isEmpty() ? "" : " " + configuration);
    }
}
