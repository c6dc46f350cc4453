/*
 * JAXB bindings for three module documents: the module declaration with its dependency list, the
 * module-build file listing builders with name/value properties, and the build-plugin file that
 * declares which plugin kind a module provides. A build-plugin may declare a builder, an assembler
 * or a repository provider, and each of these names an implementation class. The is methods report
 * which declaration element was present.
 */
package dorriria.xml;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

// JAXB bindings of module.xml, module-build.xml and build-plugin.xml
public class ModuleXml {

    @XmlRootElement(name = "module")
    public static class DorririaModule extends Xml.DorriRiaElement {
        /**
         * The field is initialised, so a module without a dependencies element still has an empty
         * list rather than null.
         */
        @XmlElement(name = "dependencies")
        public Dependencies dependencies = new Dependencies();
    }

    public static class Dependencies {
        @XmlElement(name = "dependency")
        public List<Xml.SelectAndMap> list = new ArrayList<>();
    }

    @XmlRootElement(name = "module-build")
    public static class DorririaModuleBuild {
        @XmlElement(name = "builder")
        public List<Builder> builders = new ArrayList<>();
    }

    public static class Builder extends Xml.SelectWithSource {
        @XmlAttribute
        public String id;
        @XmlElement(name = "property")
        public List<Property> properties = new ArrayList<>();
    }

    public static class Property {
        @XmlAttribute
        public String name;
        @XmlAttribute
        public String value;
    }

    @XmlRootElement(name = "build-plugin")
    public static class DorririaBuildPlugin {
        @XmlElement(name = "declare-builder")
        public DeclareBuilder declareBuilder;
        @XmlElement(name = "declare-assembler")
        public DeclareAssembler declareAssembler;
        @XmlElement(name = "declare-repository-provider")
        public DeclareRepositoryProvider declareRepositoryProvider;

        /**
         * These are presence checks only, and nothing prevents more than one declaration from
         * being set, so one file can satisfy several of them at once.
         */
        public boolean isBuilder() {
            return declareBuilder != null;
        }

        public boolean isAssembler() {
            return declareAssembler != null;
        }

        public boolean isRepositoryProvider() {
            return declareRepositoryProvider != null;
        }
    }

    public static class DeclareBuilder {
        /**
         * class is a Java keyword, so the field is named class_ and the XML attribute name is
         * given explicitly.
         */
        @XmlAttribute(name = "class")
        public String class_;
        @XmlAttribute
        public String exports;
    }

    public static class DeclareAssembler {
        @XmlAttribute(name = "class")
        public String class_;
    }

    public static class DeclareRepositoryProvider {
        @XmlAttribute(name = "class")
        public String class_;
    }
}
