/*
 * JAXB types shared by the module and component bindings: the common root content of
 * configurations and repositories, and the selection attributes that identify an element by
 * source, org and name plus a tag, branch or revision.
 */
package dorriria.xml;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

// JAXB bindings shared by module.xml and component.xml
public class Xml {

    public static class DorriRiaElement {
        @XmlElement(name = "configuration")
        public List<Configuration> configurations = new ArrayList<>();
        @XmlElement(name = "repository")
        public List<Repository> repositories = new ArrayList<>();
    }

    public static class Configuration {
        @XmlAttribute
        public String name;
        @XmlAttribute
        public String aliases;
        /**
         * A Boolean rather than a boolean, so an absent attribute stays null and can be told apart
         * from false.
         */
        @XmlAttribute(name = "use-in-name")
        public Boolean useInName;
    }

    public static class Repository {
        @XmlAttribute
        public String name;
        @XmlAttribute
        public String type;
        @XmlAttribute
        public String url;
        @XmlAttribute
        public String org;
        /**
         * Names another repository, as in the resolution tests, where mine refers to base and
         * takes its org.
         */
        @XmlAttribute
        public String ref;
        @XmlAttribute
        public String tag;
        @XmlAttribute
        public String branch;
        @XmlAttribute
        public String revision;
    }

    public static class SelectWithSource {
        @XmlAttribute
        public String source;
        @XmlAttribute
        public String org;
        @XmlAttribute
        public String name;
        @XmlAttribute
        public String tag;
        @XmlAttribute
        public String branch;
        @XmlAttribute
        public String revision;

        public String getTag() {
            return tag;
        }
    }

    /**
     * Adds a confs attribute to a selection; it is used for dependencies and component entries.
     */
    public static class SelectAndMap extends SelectWithSource {
        @XmlAttribute
        public String confs;
    }
}
