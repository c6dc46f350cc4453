/*
 * Reads a component's assembly description from component-assembly.xml in its meta directory and
 * walks it with a pluggable visitor. The parsed document is cached on first access.
 * AssemblyVisitor starts from the entry named by the assembly's release attribute and resolves
 * named references to assembly results. It recurses through groups, inputs and conditionals,
 * handing each assembler, component selection, module selection and group to overridable hooks
 * that return null by default. getBuildDependencies uses such a visitor to collect the assemblers
 * reached under a given configuration.
 */
package dorriria.core;

import dorriria.core.conf.ConfSet;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.util.DorriRiaException;
import dorriria.xml.ComponentXml;
import dorriria.xml.Xml;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ComponentProjectHelper extends ProjectHelper {

    final Component            component;
    /**
     * Null until getBuildXml first parses the file; expectAssemblyResult reads this field
     * directly, so it relies on that parse having happened.
     */
    private ComponentXml.DorririaComponentAssembly buildXml;

	ComponentProjectHelper(Component component) {
		super(component);
		this.component = component;
	}

    @Override
    public ComponentXml.DorririaComponentAssembly getBuildXml() throws DorriRiaException {
        // Parsed once per helper; later calls return the same object, so changes to the file after
        // first access are not seen.
        if (buildXml == null) {
            File f = new File(component.getMetaDirectory(),"component-assembly.xml");
            buildXml = (ComponentXml.DorririaComponentAssembly) DorriRiaUtil.parseXml(component.dorriria,f);
        }
        return buildXml;
    }

    public ComponentXml.Assembly getAssemblyXml() throws DorriRiaException {
        return getBuildXml().assembly;
    }
    
    /**
     * Subclasses override only the hooks they need; each hook receives a path naming its position
     * in the tree, and a group hook gets its members' results in traversal order.
     */
    abstract class AssemblyVisitor<R> {

        /**
         * Decides which conditional branches and component selections apply; it is null when the
         * no-argument constructor is used.
         */
        final ConfSet configuration;
        
        AssemblyVisitor() {
            this(null);
        }

        AssemblyVisitor(ConfSet configuration) {
            this.configuration = configuration;
        }

        /**
         * Calling getBuildXml here also fills the buildXml field that expectAssemblyResult reads
         * during the walk.
         */
        R go() throws DorriRiaException {
            String startRef = getBuildXml().assembly.release;
            return recurseNamed(startRef);
        }

        R visitComponent(String path, Xml.SelectAndMap component) throws DorriRiaException {
            return null;
        }

        R visitModuleSelection(String path, ComponentXml.ModuleSelection moduleSelection) throws DorriRiaException {
            return null;
        }

        R visitAssembler(String path, ComponentXml.Assembler assembler, Map<String, R> inputs) throws DorriRiaException {
            return null;
        }

        R visitGroup(String path, ComponentXml.AssemblyGroup group, List<R> members) throws DorriRiaException {
            return null;
        }

        /**
         * Keyed by reference name, so a name referenced from several groups is walked once per
         * visitor; containsKey is checked rather than the value, so a stored null result is reused
         * too.
         */
        Map<String, R> norecurse = new HashMap<String, R>();

        R recurseNamed(String name) throws DorriRiaException {
            if (norecurse.containsKey(name)) {
                return norecurse.get(name);
            } else {
                // The named result is walked as a group whose path is the reference name itself.
                R result = recurseGroup(name, ComponentProjectHelper.this.expectAssemblyResult(name));
                norecurse.put(name, result);
                return result;
            }
        }

        /**
         * A group holding a single member keeps the parent path. Otherwise the member's 1-based
         * index is appended; i counts the members before it, e.g. "rel" with size 3 and i=1 gives "rel_2".
         */
        private String subpath(int size, String path, int i) {
            if (size == 1) {
                return path;
            } else {
                return path + "_" + (i + 1);
            }
        }

        R recurseGroup(String path, ComponentXml.AssemblyGroup group) throws DorriRiaException {
            return visitGroup(path, group, recurseGroupMembers(path, group));
        }

        List<R> recurseGroupMembers(String path, ComponentXml.AssemblyGroup group) throws DorriRiaException {
            // i advances for every member, so positions do not depend on which members yield
            // paths. For example, with size 3 and path "rel", a ref followed by two assemblers
            // leaves i at 1 after the ref, and the assemblers get "rel_2" and "rel_3".
            int size = group.count();
            List<R> members = new ArrayList<R>(size);
            int i = 0;
            // Referenced entries are walked under their own name, not a subpath of this group.
            if (group.ref != null) {
                i++;
                members.add(recurseNamed(group.ref));
            }
            for (ComponentXml.Ref ref : group.refs) {
                i++;
                members.add(recurseNamed(ref.name));
            }
            for (ComponentXml.Assembler assembler : group.assemblers) {
                String path2 = subpath(size, path, i++);
                // Inputs are walked before the assembler hook runs, so the hook receives finished
                // input results keyed by input name.
                members.add(visitAssembler(path2, assembler, recurseInputs(path2,assembler.inputList)));
            }
            for (Xml.SelectAndMap select : group.components) {
                // A component whose configuration expression fails is left out of members, yet i
                // still advances below, so later siblings keep the same paths under every
                // configuration.
                if (DorriRiaUtil.evaluateConfExpr(select.confs, configuration)) {
                    members.add(visitComponent(subpath(size, path, i),select));
                }
                i++;
            }
            for (ComponentXml.ModuleSelection moduleSelection : group.moduleSelections) {
                members.add(visitModuleSelection(subpath(size, path, i++), moduleSelection));
            }
            for (ComponentXml.If conditional : group.ifs) {
                String path2 = subpath(size, path, i++);
                // Only the branch chosen by the configuration is walked; the other branch is never
                // visited.
                members.add(recurseIf(path2,conditional));
            }
            return members;
        }

        /**
         * Insertion order follows declaration order. An unnamed input is stored as "anonymous",
         * so a second unnamed input collides with the first.
         */
        Map<String, R> recurseInputs(String path, List<ComponentXml.Input> inputs) throws DorriRiaException {
            Map<String, R> results = new LinkedHashMap<String, R>(inputs.size());
            for (ComponentXml.Input input : inputs) {
                String path2        = input.appendToPath(path);
                R      value        = recurseGroup(path2, input);
                String name         = input.name == null ? "anonymous" : input.name;
                if (results.containsKey(name)) {
                    throw DorriRiaException.newProblem("Multiple inputs must have distinct names: "  + name);
                }
                results.put(name, value);
            }
            return results;
        }

        R recurseIf(String path, ComponentXml.If conditional) throws DorriRiaException {
            if (DorriRiaUtil.evaluateConfExpr(conditional.confs, configuration)) {
                return recurseGroup(path,conditional.then);
            } else {
                return recurseGroup(path,conditional.else_);
            }
        }
    }
    
    @Override
    public Iterable<? extends Xml.SelectWithSource> getBuildDependencies(ConfSet configuration) throws DorriRiaException {
        // A set, so an assembler equal to one already collected is not added twice.
        Collection<Xml.SelectWithSource> r = new HashSet<Xml.SelectWithSource>(10);
        new AssemblyVisitor(configuration) {
			@Override
			public Object visitAssembler(String path,ComponentXml.Assembler assembler,Map inputs) {
				r.add(assembler);
				return null;
			}}.go();
        return r;
    }
    
    ComponentXml.AssemblyResult expectAssemblyResult(String name) throws DorriRiaException {
        // The first result whose name matches wins; with no match the reference is reported as a
        // problem.
        for (ComponentXml.AssemblyResult result : buildXml.assembly.assemblyResults) {
            if (name.equals(result.name)) {
                return result;
            }
        }
        throw DorriRiaException.newProblem("Bad reference, no <artifact> or <module-selection> id for ref: " + name);
    }    
}
