/*
 * Holds one scope of repository and builder definitions, either for an element's main or build
 * file or for the builtin scope that has no element. addParents links each of its property stores
 * to the matching stores of its parent contexts. The scope turns XML module selections into
 * element keys, taking the universe, org and version from this element or from the named
 * repository. It resolves those keys to elements and caches the results by source and key. A
 * moving version is first pinned to a fixed revision, taken from this element, from the
 * repository's source context or from the workspace. The context also reads and writes a JSON map
 * of upstream revisions in the element's meta directory, and keeps that map after the first read.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.EKey;
import dorriria.core.impl.Version;
import dorriria.core.util.DorriRiaException;
import dorriria.core.util.ExceptionContext;
import dorriria.core.util.PObject;
import dorriria.util.FileUtil;
import dorriria.util.JSONUtil;
import dorriria.util.ObjectUtil;
import dorriria.util.tuple.Pair;
import dorriria.xml.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DorriRiaContext extends ExceptionContext {

    // ////////////////////////////////////////////////////////////////////////
    // Static info.
    // ////////////////////////////////////////////////////////////////////////

    private static final int REPOSITORIES = 0;
    private static final int BUILDERS = 1;
    private static final int SIZE = 2;

    /**
     * One property store per slot. addParents links slot i here only to slot i of each parent, so
     * repositories and builders stay in separate stores.
     */
    private final PObject[] pobjs = new PObject[SIZE];

    final ElementResolver resolver;
    public final Element element;
    final Type type;
    private List<DorriRiaContext> parents;
    private boolean inited;
    /**
     * Memo for resolveElement, keyed on the pair of source name and element key.
     */
    private Map<Pair<String, EKey>, Element> resolvedElements;
    /**
     * Stays null until the first getUpstreamRevisions or updateUpstreamRevisions call.
     */
    private Map<String, String> upstreamRevisions;

    /**
     * Every slot gets its own empty PObject before any parent is linked. The context starts not
     * inited, so a failed repository lookup is treated as an internal error until init or
     * addParents runs.
     */
    private DorriRiaContext(ElementResolver resolver, Element element, Type type) {
        for (int i=0; i<SIZE; i++) {
            pobjs[i] = new PObject();
        }
        this.parents = new LinkedList<DorriRiaContext>();
        this.inited = false;
        this.resolvedElements = new HashMap<Pair<String, EKey>, Element>();
        this.resolver = resolver;
        this.element = element;
        this.type = type;
    }


    /*
     * Creates the builtin context, which has no element.
     */
    public DorriRiaContext(ElementResolver resolver) {
        this(resolver, null, Type.builtin);
    }


    /**
     * Create a context for the given element.
     *
     * @param element
     * @param type
     */
    public DorriRiaContext(Element element, Type type) {
        // The resolver comes from the element, so this constructor needs a non-null element.
        this(element.resolver, element, type);
    }


    @Override
    public String getExceptionPreface() {
        // The builtin context has a null element, so its preface is empty.
        return element == null ? "" : element.toString() + "\n";
    }


    public boolean isInited() {
        return inited;
    }


    public void init() {
        this.inited = true;
    }


    /**
     * Parents are recorded in argument order. For each slot, the parents' stores for that slot are
     * gathered in the same order and added as prototypes. For example, with parents A and B the
     * repository slot gets [A's repositories, B's repositories]. Marking the context inited means
     * a later lookup miss is reported as a build-file problem.
     */
    public void addParents(DorriRiaContext... parentContexts) {
        for (DorriRiaContext parentContext : parentContexts) {
            this.parents.add(parentContext);
        }
        for (int i=0; i<SIZE; i++) {
            PObject[] prototypes = new PObject[parentContexts.length];
            int j = 0;
            for (DorriRiaContext parentContext : parentContexts) {
                prototypes[j] = parentContext.pobjs[i];
                j++;
            }
            pobjs[i].addPrototypes(prototypes);
        }
        this.inited = true;
    }


    public BuilderInstance getBuilder(String id) {
        // The caller's cast assumes only BuilderInstance values are put in the builder slot.
        return (BuilderInstance)pobjs[BUILDERS].get(id);
    }

    public void addBuilder(String id, BuilderInstance value) {
        pobjs[BUILDERS].put(id, value);
    }



    /**
     * lookupRepository treats a null result here as meaning that no repository is defined under
     * that key.
     */
    public RepositoryRef getRepository(String key) {
        return (RepositoryRef)pobjs[REPOSITORIES].get(key);
    }


    public void addRepository(RepositoryRef value) {
        pobjs[REPOSITORIES].put(value.name, value);
    }


    /**
     * Wraps an already located IRepository in a RepositoryRef whose locateRepository always
     * returns it, then registers it under the given name.
     */
    public RepositoryRef addRepository(String name, final IRepository repository, String defaultOrg) {
        RepositoryRef repoRef = new RepositoryRef(this, name, defaultOrg) {
            @Override protected IRepository locateRepository() { return repository; }
        };
        addRepository(repoRef);
        return repoRef;
    }

    public void addRepository(Xml.Repository $repository) throws DorriRiaException {
        // When ref is set, the new entry reuses the referenced entry's repository through
        // locateRepository. The XML's org and version take priority, and the referenced entry's
        // defaults fill in any that are missing.
        if ($repository.ref != null) {
            final RepositoryRef prototype = getRepository($repository.ref);
            RepositoryRef instance = new RepositoryRef(this, $repository.name) {
                @Override protected IRepository locateRepository() { return prototype.locateRepository(); }
            };
            instance.setDefaultOrg(ObjectUtil.coalesce($repository.org, prototype.getDefaultOrg()));
            instance.setDefaultVersion(ObjectUtil.coalesce(
                DorriRiaUtil.asVersion($repository),
                prototype.getDefaultVersion()
            ));

            addRepository(instance);
        } else {
            // When ref is absent, the repository is obtained from the resolver by type and URL,
            // which assumes the resolver is a DorriRia.
            IRepository repo = ((DorriRia)resolver).getRepository($repository.type, $repository.url);
            addRepository($repository.name, repo, $repository.org);
        }
    }


    /**
     * Return null if `source' is "system" because that is not an actual repository.
     */
    public RepositoryRef lookupRepository(String source) throws DorriRiaException {
        if ("system".equals(source)) return null;
        RepositoryRef repo = getRepository(source);
        if (repo == null) {
            if (! isInited()) {
                // This would be a bug in DorriRia!
                throw new Error("!" + this + " " + source);
            } else {
                // This would be a bug (probably) in build.xml / dorriria.xml
                throw DorriRiaException.newProblem(
                    "Bad source, no repository defined in scope '" + this + "'" +
                    "for '" + source + "'");
            }
        }
        return repo;
    }

    public EKey newModuleKey(Xml.SelectWithSource $module) throws DorriRiaException {
        return newElementKey(ElementType.module, $module);
    }


    /**
     * Both source and name are required. With the "local" source, the universe is this element's
     * universe, and a missing version is derived from this element's version. With any other
     * source, the repository supplies the universe and the default org and version. For example, a
     * local selection without a version, made from a working copy on branch "b", gets the revision
     * version ("b", "head").
     */
    public EKey newElementKey(ElementType type, Xml.SelectWithSource $module) throws DorriRiaException {
        String source = $module.source;
        String name = $module.name;

        if (source == null) throw new Error("'source' not set: " + $module);
        if (name == null) throw new Error("'name' not set: " + $module);

        boolean local = "local".equals($module.source);
        String org = $module.org;
        Version version = DorriRiaUtil.asVersion($module);

        String universe;

        // Dereferences element, so this cannot be called on the builtin context.
        EKey ourKey  = element.key;

        if (local) {
            universe = ourKey.universe;
            if (version == null) {
                Version ourV = ourKey.version;
                if (ourV.isWorking()) {
                    AbstractWorkingCopy wc = element.getWorkingCopy();
                    // Falls back to "trunk" when the element has no working copy.
                    String branch = "trunk";
                    if (wc != null) {
                        branch = wc.getBranch();
                    }
                    version = Version.newRevision(branch, "head");

                } else if (ourV.isTag()) {
                    // If we're building a branch, for example, we probably don't want to depond on the same revision.
                    if (ourV.hasTagSub()) {
                        // A tag version that has a tag sub-part loses it here. The plain tag
                        // version is used instead.
                        version = ourV.withoutTagSub(); // If the user wants a specific (old) version he must specify this explicitly.

                    } else {
                        version = ourV;
                    }
                } else {
                    version = ourV;
                }
            }
        } else {
            RepositoryRef repoRef = lookupRepository($module.source);
            if (repoRef == null) {
                // lookupRepository returns null only for "system", which becomes its own universe.
                if ("system".equals(source)) {
                    // This is for system dependencies.
                    universe = source;
                } else {
                    throw DorriRiaException.newProblem("Unknown source: " + source);
                }
            } else {
                universe = repoRef.getUniverse();
                if (org == null) org = repoRef.getDefaultOrg();
                if (version == null) {
                    version = repoRef.getDefaultVersion();
                }
            }
        }
        // These fallbacks apply to every branch above. For example, a "system" selection with no
        // org or version gets this element's org and Version.TRUNK_HEAD.
        if (org == null)     org = ourKey.org;
        if (version == null) version = Version.TRUNK_HEAD;

        return new EKey(type, universe, org, name, version);
    }


    public Element resolveElement(String source, EKey key) throws DorriRiaException {
        Pair<String, EKey> cacheKey = new Pair<String, EKey>(source, key);
        // A null result is stored but reads as a miss, so that source and key pair is resolved
        // again on the next call.
        Element resolved = resolvedElements.get(cacheKey);
        if (resolved == null) {
            resolved = resolveElement_(source, key);
            resolvedElements.put(cacheKey, resolved);
        }

        return resolved;
    }


    private Element resolveLibraryPart(RepositoryRef repoRef, EKey key) throws DorriRiaException {
        return resolver.resolveLibraryPart(repoRef, key);
    }


    private Element resolveElement_(String source, EKey key) throws DorriRiaException {
        RepositoryRef repoRef = lookupRepository(source);
        // A moving version is pinned to a concrete revision before the library part is looked up.
        // Other versions are looked up as given.
        if (key.version.isMoving()) {
            return resolveMoving(repoRef, key);
        } else {
            return resolveLibraryPart(repoRef, key);
        }
    }


    private Element resolveMoving(RepositoryRef repoRef, EKey key) throws DorriRiaException {
        // The local case is decided by the repository's name, not by its type.
        boolean local = "local".equals(repoRef.name);

        RepositoryContext repoContext = repoRef.getContext();

        // Only a RepositoryContext.Source can supply fixed or head revisions. Any other context
        // leaves this null.
        RepositoryContext.Source srepoContext = null;
        if (repoContext instanceof RepositoryContext.Source) {
            srepoContext = (RepositoryContext.Source)repoContext;
        }

        // A non-workspace element is a library build. There, a non-local dependency uses the
        // source context's expected fixed revision, and a local one uses this element's own
        // revision.
        if (element != null && ! element.isWorkspace()) { // We are building a library component.
            String revision;
            if (! local) {
                revision = srepoContext.expectFixedRevision();
            } else {
                revision = element.key.version.getRevision();
            }
            // Keeps the version's other parts and replaces only the revision. For example,
            // "b"/"head" with revision "r" becomes "b"/"r".
            Version fixedVersion = key.version.withRevision(revision);
            EKey fixedKey = key.withVersion(fixedVersion);
            return resolveLibraryPart(repoRef, fixedKey);

        } else { // We are building a workspace component.

            // A checked-out workspace element is preferred. A local dependency uses it directly. A
            // non-local one uses it only when the repository context itself belongs to a workspace
            // element, and its fixed revision is first recorded as the workspace one.
            Element workspaceElement = resolver.resolveWorkspaceElement(key);
            if (workspaceElement != null) {
                if (local) {
                    return workspaceElement;

                } else if (srepoContext != null && srepoContext.context.element.isWorkspace()) {
                    srepoContext.setFixedRevisionToWorkspace(this, key);
                    return workspaceElement;
                }
            }

            // Past this point a Source context is required to find a revision.
            if (srepoContext == null) {
                throw DorriRiaException.newProblem("Repository '" + repoRef.name + "' does not support head versions: " + key);
            }

            String revision;
            if (! local) {
                // A non-local dependency asks the source context for an updated fixed revision. A
                // local one takes the head revision of the repository connected to the context.
                revision = srepoContext.getUpdatedFixedRevision(this, key);
            } else {
                if (srepoContext.getRepository() == null) {
                    throw DorriRiaException.newProblem(
                        "'"+ element.key + "' not connected to a repository, and cannot resolve local depondency '" + key +
                        "' in the workspace");
                }
                revision = DorriRiaUtil.getHeadRevision(srepoContext.getRepository());
            }
            Version fixedVersion = key.version.withRevision(revision);
            EKey fixedKey = key.withVersion(fixedVersion);
            return resolveLibraryPart(repoRef, fixedKey);
        }
    }


    /**
     * The legacy name wins whenever that file exists, even if the per-file name also exists. For
     * example, "dorriria.xml" becomes "dorriria.revisions".
     */
    private File getUpstreamRevisionsFile() {
        // Needs an element, so the builtin context has no revisions file.
        File metaDir = element.getMetaDirectory();

        // A legacy "upstream.revisions" file takes precedence if it exists.
        File old = new File(metaDir, "upstream.revisions");
        if (old.exists()) {
            return old;
        }
        String filename = FileUtil.removeSuffix(filename()) + ".revisions";
        return new File(metaDir, filename);
    }


    private Map<String, String> readUpstreamRevisions() {
        File f = getUpstreamRevisionsFile();
        // A missing file gives an empty map, so a new element starts with no upstream revisions.
        if (! f.exists()) {
            return new HashMap();
        }
        try {
            return JSONUtil.readMap(new FileReader(f));
        } catch (Exception e) {
            // Read or parse failures are rethrown as an Error, not as a DorriRiaException.
            throw new Error(e);
        }
    }


    public Map<String, String> getUpstreamRevisions() {
        // Read once per context; later changes to the file are not seen.
        if (upstreamRevisions == null) {
            upstreamRevisions = readUpstreamRevisions();
        }
        return upstreamRevisions;
    }


    public void updateUpstreamRevisions(Map<String, String> upstreamRevisions) {
        // The in-memory map is replaced before the write, so it holds the new map even if the
        // write fails.
        this.upstreamRevisions = upstreamRevisions;
        File f = getUpstreamRevisionsFile();
        try {
            JSONUtil.writeObject(new FileWriter(f), upstreamRevisions);
        } catch (Exception e) {
            throw new RuntimeException("Unable to write: " + f, e);
        }
    }


    @Override
    public int hashCode() {
        // Uses only element and type, which matches equals.
        return ObjectUtil.hashOf(element) + ObjectUtil.hashOf(type);
    }


    @Override
    public boolean equals(Object obj) {
        // Contexts are equal when element and type match. Parents, repositories and builders are
        // ignored.
        DorriRiaContext b = (DorriRiaContext)obj;
        if (ObjectUtil.areEqual(element, b.element) &&
            ObjectUtil.areEqual(type,    b.type))
            return true;
        return false;
    }


    public String filename() {
        // builtin maps to the placeholder "<builtin>". main and build map to the element type's
        // main or build XML file name.
        switch (type) {
            case builtin: return "<builtin>";
            case main: return DorriRiaUtil.elementType2xmlName(element.getType());
            case build:
                return DorriRiaUtil.elementType2buildXmlName(element.getType());
        }
        throw new Error("!");
    }


    @Override
    public String toString() {
        return element + "," + filename();
    }


    /**
     * builtin has no element. main and build select which of the element's files the scope belongs
     * to, as filename shows.
     */
    enum Type {
        builtin,
        main,
        build,
    }
}
