/*
 * JAXB bindings for a component's declaration and its assembly description. A component-assembly
 * root holds one assembly with a release attribute and a list of assembly results. Each result is
 * an assembly group that mixes refs, assemblers, component selections, module selections and
 * conditional ifs. Groups nest: an assembler carries inputs, which are groups again, and each if
 * holds a then group and an else group, so the tree can be arbitrarily deep.
 */
package dorriria.xml;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

// JAXB bindings of component.xml and component-assembly.xml
public class ComponentXml {

    @XmlRootElement(name = "component")
    public static class DorririaComponent extends Xml.DorriRiaElement {
    }

    @XmlRootElement(name = "component-assembly")
    public static class DorririaComponentAssembly {
        @XmlElement(name = "assembly")
        public Assembly assembly;
    }

    public static class Assembly {
        @XmlAttribute
        public String release;
        @XmlElement(name = "assembly-result")
        public List<AssemblyResult> assemblyResults = new ArrayList<>();
    }

    public static class AssemblyGroup {
        @XmlAttribute
        public String ref;
        @XmlElement(name = "ref")
        public List<Ref> refs = new ArrayList<>();
        @XmlElement(name = "assembler")
        public List<Assembler> assemblers = new ArrayList<>();
        @XmlElement(name = "component")
        public List<Xml.SelectAndMap> components = new ArrayList<>();
        @XmlElement(name = "module-selection")
        public List<ModuleSelection> moduleSelections = new ArrayList<>();
        @XmlElement(name = "if")
        public List<If> ifs = new ArrayList<>();

        /**
         * Counts every member the group holds, and the ref attribute counts as one member when it
         * is set; for example, a set ref, two module selections and one if give 4.
         */
        public int count() {
            return (ref != null ? 1 : 0) + refs.size() + assemblers.size() + components.size()
                    + moduleSelections.size() + ifs.size();
        }
    }

    public static class AssemblyResult extends AssemblyGroup {
        @XmlAttribute
        public String name;
    }

    public static class Input extends AssemblyGroup {
        @XmlAttribute
        public String name;

        /**
         * A null name returns the path unchanged; a named input "in" under the path "rel" yields
         * "rel.in".
         */
        public String appendToPath(String path) {
            return name == null ? path : path + "." + name;
        }
    }

    public static class Ref {
        @XmlAttribute
        public String name;
    }

    public static class Assembler extends Xml.SelectWithSource {
        @XmlElement(name = "input")
        public List<Input> inputList = new ArrayList<>();
    }

    public static class ModuleSelection extends Xml.SelectWithSource {
    }

    public static class If {
        /**
         * In the assembly walk tests, the then group is taken when the active configurations
         * include x, and the else group is taken for the empty set.
         */
        @XmlAttribute
        public String confs;
        @XmlElement(name = "then")
        public AssemblyGroup then;
        @XmlElement(name = "else")
        public AssemblyGroup else_;
    }
}
