package dorriria.core;

import dorriria.core.conf.ConfSet;
import dorriria.core.util.DorriRiaException;
import dorriria.xml.Xml;

/**
 * The build file of a source element and the context its names are resolved in.
 */
public abstract class ProjectHelper {

    final Element element;
    public final DorriRiaContext context;

    ProjectHelper(Element element) {
        this.element = element;
        // The build context gets the element's context as its parent.
        this.context = new DorriRiaContext(element, DorriRiaContext.Type.build);
        context.addParents(element.context);
    }

    /**
     * The parsed build file; its type depends on the kind of element.
     */
    public abstract Object getBuildXml() throws DorriRiaException;

    /**
     * The builders or assemblers the element needs under the configuration.
     */
    public abstract Iterable<? extends Xml.SelectWithSource> getBuildDependencies(ConfSet configuration) throws DorriRiaException;
}
