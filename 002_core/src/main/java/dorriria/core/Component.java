/*
 * A component element. It makes a ComponentCPart for each configuration and a
 * ComponentProjectHelper for its build file, and gives component as its type. It keeps its own
 * DorriRia reference, which is also passed to the Element constructor. getProjectHelper casts the
 * inherited helper to ComponentProjectHelper so that callers such as ComponentBuildPlan can use
 * its assembly visitor.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.DorriRiaMode;
import dorriria.core.impl.EKey;
import dorriria.core.util.DorriRiaException;
import dorriria.xml.ComponentXml;

import java.io.File;

public class Component extends Element<ComponentXml.DorririaComponent> {

    public final DorriRia dorriria;

    public Component(DorriRiaMode mode, File directory, DorriRia dorriria, EKey key, ElementNature nature)
            throws DorriRiaException {
        super(mode, directory, dorriria, key, nature);
        this.dorriria = dorriria;
    }

    @Override
    public CElement newCPart(final ConfSet conf, final ConfSet confSelected) {
        return new ComponentCPart(this, conf, confSelected);
    }

    @Override
    public ComponentProjectHelper newProjectHelper() {
        return new ComponentProjectHelper(this);
    }

    @Override
    public ComponentProjectHelper getProjectHelper() {
        return (ComponentProjectHelper) super.getProjectHelper();
    }

    @Override
    public ElementType getType() {
        return ElementType.component;
    }
}
