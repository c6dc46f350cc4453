/*
 * Helpers for reading element meta: parsing module and component XML through one lazily made JAXB
 * context, evaluating configuration expressions against a ConfSet, turning tag, branch and
 * revision fields into a Version, and mapping element types to file names. determineElementType()
 * uses elementType2xmlName() to look for dir/meta/TYPE.xml.
 */
package dorriria.core.impl;

import dorriria.api.common.ElementType;
import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.core.DorriRia;
import dorriria.core.conf.ConfSet;
import dorriria.core.util.DorriRiaException;
import dorriria.util.ObjectUtil;
import dorriria.xml.ComponentXml;
import dorriria.xml.ModuleXml;
import dorriria.xml.Xml;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import java.io.File;

public class DorriRiaUtil {

    /**
     * Made once by getJaxbContext() and then shared by every parse.
     */
    private static JAXBContext jaxbContext;

    /**
     * JAXB finds its implementation through the context class loader, so the core's loader is
     * made the context loader while the context is created.
     */
    private static synchronized JAXBContext getJaxbContext() throws JAXBException {
        if (jaxbContext == null) {
            Thread thread = Thread.currentThread();
            ClassLoader cl = thread.getContextClassLoader();
            thread.setContextClassLoader(DorriRiaUtil.class.getClassLoader());
            try {
                jaxbContext = JAXBContext.newInstance(ModuleXml.DorririaModule.class, ModuleXml.DorririaModuleBuild.class,
                    ModuleXml.DorririaBuildPlugin.class, ComponentXml.DorririaComponent.class, ComponentXml.DorririaComponentAssembly.class);
            } finally {
                // Restored in finally so a failed creation still leaves the caller's loader in
                // place; jaxbContext then stays null and the next call tries again.
                thread.setContextClassLoader(cl);
            }
        }
        return jaxbContext;
    }

    public static Object parseXml(DorriRia dorriria, File file) throws DorriRiaException {
        // Checked first so a missing file is reported by its display path rather than as a JAXB
        // error.
        if (!file.isFile()) {
            throw DorriRiaException.newProblem("Missing file: " + dorriria.formatAsDisplayPath(file));
        }
        try {
            return getJaxbContext().createUnmarshaller().unmarshal(file);
        } catch (JAXBException e) {
            // Prefers the linked exception's message when there is one, otherwise the JAXB
            // exception's own.
            Throwable t = ObjectUtil.coalesce(e.getLinkedException(), e);
            throw DorriRiaException.newProblem("Bad file: " + dorriria.formatAsDisplayPath(file) + ": " + t.getMessage(), e);
        }
    }

    /**
     * A comma-separated list of terms, true when any holds: "x" when x is in the configuration,
     * "!x" when it is not. A null expression is true; a null configuration is empty.
     */
    public static boolean evaluateConfExpr(String expr, ConfSet configuration) {
        if (expr == null) return true;
        ConfSet conf = ObjectUtil.coalesce(configuration, ConfSet.EMPTY);
        for (String term : expr.split(",")) {
            term = term.trim();
            boolean not = term.startsWith("!");
            String name = not ? term.substring(1).trim() : term;
            // A term holds when membership differs from its negation flag. With configuration {a},
            // "b, !c" gives false for "b" and true for "!c", so the whole is true; with an empty
            // configuration "a" alone is false.
            if (conf.asCollection().contains(name) != not) return true;
        }
        return false;
    }

    public static ConfSet parseConfSet(String s) {
        ConfSet.Builder b = new ConfSet.Builder();
        for (String name : s.split(",")) {
            // Blank pieces are dropped and names trimmed, so " a, ,b " gives [a, b].
            if (name.trim().length() > 0) b.add(name.trim());
        }
        return b.build();
    }

    public static ElementType determineElementType(File dir) throws DorriRiaException {
        // Types are tried in declaration order and the first with a meta file wins.
        for (ElementType type : ElementType.values()) {
            if (new File(new File(dir, "meta"), elementType2xmlName(type)).isFile()) return type;
        }
        throw DorriRiaException.newProblem("Neither a module nor a component: " + dir);
    }

    public static Version asVersion(Xml.SelectWithSource select) {
        return asVersion(select.tag, select.branch, select.revision);
    }

    public static Version asVersion(Xml.Repository repository) {
        return asVersion(repository.tag, repository.branch, repository.revision);
    }

    private static Version asVersion(String tag, String branch, String revision) {
        // A tag wins over branch and revision; a branch "b" alone gives b@head, a revision "r7"
        // alone gives trunk@r7, and neither gives null.
        if (tag != null) return Version.newTag(tag);
        if (branch == null && revision == null) return null;
        return Version.newRevision(ObjectUtil.coalesce(branch, "trunk"), ObjectUtil.coalesce(revision, "head"));
    }

    public static String getHeadRevision(IRepository repo) throws DorriRiaException {
        // Only source repositories have a head revision; others are refused with a problem instead
        // of failing on the cast.
        if (!(repo instanceof AbstractSourceRepository)) {
            throw DorriRiaException.newProblem("Not a source repository: " + repo);
        }
        try {
            return ((AbstractSourceRepository) repo).getHeadRevision();
        } catch (RepositoryPluginException e) {
            throw DorriRiaException.wrapPluginException("Could not get the head revision", e);
        }
    }

    public static String elementType2xmlName(ElementType type) {
        return type + ".xml";
    }

    public static String elementType2buildXmlName(ElementType type) {
        // Every type other than module maps to the assembly file.
        return type == ElementType.module ? "build.xml" : "component-assembly.xml";
    }
}
