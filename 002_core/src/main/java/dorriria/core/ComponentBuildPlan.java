/*
 * Plans and builds a component from its assembly. Resolution walks the assembly once and fills the
 * selected map: components and module selections through resolve, and assemblers through
 * resolveBuilder. Building walks the assembly again and looks each select up in that map, so
 * resolveDependencies has to run first. The assembly's root result is then copied into release/.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.BuildPluginProblem;
import dorriria.core.impl.EKey;
import dorriria.core.util.DorriRiaException;
import dorriria.xml.ComponentXml;
import dorriria.xml.Xml;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Walks the component's assembly: module selections and components give their release files,
 * assemblers turn their inputs into build/PATH, groups join their members. The release group's
 * files are copied into release/.
 */
public class ComponentBuildPlan extends BuildPlan {

    final Component component;

    /**
     * The element each assembler, module selection and component of the assembly resolved to.
     */
    private final Map<Xml.SelectWithSource, Element> selected = new HashMap<Xml.SelectWithSource, Element>();

    ComponentBuildPlan(DorriRiaRunner runner, CElement cElement) {
        super(runner, cElement);
        this.component = (Component) cElement.element;
    }

    @Override
    void resolveBuilder(Xml.SelectWithSource select, BuildPlan plan) {
        // Assemblers are only recorded here; build finds the assembler's element again by the same
        // select object.
        selected.put(select, plan.element);
    }

    @Override
    void resolveDependencies(final Scope scope, final Scope builderScope) throws DorriRiaException {
        // A released component has no assembly to walk, so it gets no sub-plans.
        if (!element.isSource()) return;
        final DorriRiaContext context = component.getProjectHelper().context;
        // The visitor's results are thrown away; it is walked only to fill selected and to
        // register the sub-plans.
        component.getProjectHelper().new AssemblyVisitor<Object>(cElement.configuration) {
            @Override
            Object visitComponent(String path, Xml.SelectAndMap select) throws DorriRiaException {
                return select(select, context.newElementKey(ElementType.component, select));
            }

            @Override
            Object visitModuleSelection(String path, ComponentXml.ModuleSelection select) throws DorriRiaException {
                return select(select, context.newModuleKey(select));
            }

            private Object select(Xml.SelectWithSource select, EKey key) throws DorriRiaException {
                // Going through resolve makes the selected element a sub-plan, so it is built
                // before this component.
                return selected.put(select, resolve(context, select.source, key, scope, builderScope).element);
            }
        }.go();
    }

    @Override
    void build(ILogger logger) throws Exception {
        List<File> files = component.getProjectHelper().new AssemblyVisitor<List<File>>(cElement.configuration) {
            @Override
            List<File> visitComponent(String path, Xml.SelectAndMap select) {
                return releaseFiles(select);
            }

            @Override
            List<File> visitModuleSelection(String path, ComponentXml.ModuleSelection select) {
                return releaseFiles(select);
            }

            @Override
            List<File> visitAssembler(String path, ComponentXml.Assembler assembler, Map<String, List<File>> inputs) throws DorriRiaException {
                // Each assembler writes into its own folder under build/, named by its path in the
                // assembly.
                File out = new File(element.getBuildDirectory(), path);
                out.mkdirs();
                try {
                    dorriria.expectAssembler(selected.get(assembler).key).assemble(inputs, out);
                } catch (BuildPluginProblem e) {
                    throw DorriRiaException.wrapPluginException("Assembler '" + path + "' failed", e);
                }
                // The assembler's result is whatever its folder holds after the assembler has run,
                // sorted by name.
                return listFiles(out);
            }

            @Override
            List<File> visitGroup(String path, ComponentXml.AssemblyGroup group, List<List<File>> members) {
                // Members are joined in order, and duplicates are kept.
                List<File> r = new ArrayList<File>();
                for (List<File> m : members) {
                    r.addAll(m);
                }
                return r;
            }
        }.go();
        File releaseDir = element.getReleaseDirectory();
        releaseDir.mkdirs();
        // Each top-level file or folder is copied into release/ by name, so a later file replaces
        // an earlier one of the same name and folders merge.
        for (File f : files) {
            copyInto(f, releaseDir);
        }
    }

    private List<File> releaseFiles(Xml.SelectWithSource select) {
        // Depends on resolveDependencies having stored this select's element.
        return listFiles(selected.get(select).getReleaseDirectory());
    }

    private static List<File> listFiles(File dir) {
        File[] fs = dir.listFiles();
        // listFiles gives null for a missing folder, which becomes an empty list. Sorting the
        // files gives a stable order by path.
        if (fs == null) return new ArrayList<File>();
        Arrays.sort(fs);
        return new ArrayList<File>(Arrays.asList(fs));
    }
}
