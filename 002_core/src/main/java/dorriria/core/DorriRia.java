/*
 * Holds the state of one invocation: options, loggers, canonical workspace directories, the
 * library directory under the home directory, and a DorriRiaContext with its repository
 * references. Construction registers the built-in and overriding repositories, two aliases, a view
 * restricted to the 'dorriria' org and a 'local' entry, then initialises the context. Elements are
 * created on demand and cached per key, either from a project directory found in a workspace or
 * from metadata fetched into the library. Workspace lookups also record a mapping from the
 * requested key to a working key. Builders, assemblers and repository providers are kept in
 * registries, with providers installed on first demand. Settings come from two JSON property files
 * merged once and can override each configured repository's type and URL.
 */
package dorriria.core;

import dorriria.api.IEBuild;
import dorriria.api.common.ElementType;
import dorriria.api.common.IElementKey;
import dorriria.api.log.ISwitch;
import dorriria.api.plugin.AbstractAssembler;
import dorriria.api.repo.AbstractReleaseRepository;
import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.core.impl.BuilderPrototype;
import dorriria.core.impl.DorriRiaMode;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.EKey;
import dorriria.core.util.DorriRiaException;
import dorriria.repo.DerivedRepository;
import dorriria.repo.http.HttpRepositoryProvider;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.util.IOUtil;
import dorriria.util.JSONUtil;
import dorriria.util.Logger;
import dorriria.xml.Xml;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Context for an dorriria invocation.  Use DorriRia() to get an instance.
 */

@SuppressWarnings({"unchecked","rawtypes"})
public class DorriRia implements IEBuild,ElementResolver {

    public static final Logger ROOT_LOGGER = Logger.newRootLogger();

    // Object.clone is shallow, so a copy shares the workspaces and overrideRepositories lists with
    // the original.
    public static class Options implements Cloneable {

        public boolean               noSkipping = false;
        public boolean               verbose    = false;
		public boolean               debug      = false;
        public File                  home       = new File("../_dorriria");
        /**
         * The constructor replaces each entry with its canonical form in place, so this list must
         * support set, and the change is visible to anyone else holding it.
         */
        public List<File>            workspaces = CollectionUtil.newList(new File[]{new File("..")});
        public List<String>          overrideRepositories = CollectionUtil.EMPTY_LIST;

        public Object clone() {
        	try {
				return super.clone();
			}
			catch (CloneNotSupportedException e) {
				throw new Error(e);
			}
        }

    }
    
    public final ClassLoader    apiClassLoader;
    private final File          home;
    public final DorriRiaContext  context;
    public final Logger         logger;
    public final Logger         logger_verbose;
    public final Options        options;
    private final boolean inferWorkingCopies;
    public final List<File>     workspaceDirs;
    private final File          libraryDir;

    private final Map<EKey,Element>          libraryParts        = new HashMap<EKey,Element>();
    private final Map<EKey,Element>          workspaceParts      = new HashMap<EKey,Element>();
    private final Map<EKey,EKey>             workspaceMapping    = new HashMap<EKey,EKey>();
    private final Map<EKey,AbstractAssembler> assemblers          = new HashMap<EKey, AbstractAssembler>();
    private final Map<EKey,BuilderPrototype> builders             = new HashMap<EKey, BuilderPrototype>();
    private final Map<String,AbstractRepositoryProvider> providers= new HashMap<String,AbstractRepositoryProvider>();

    // Filled lazily by getWorkspaceWorkingCopy.
    private       AbstractWorkingCopy        workspaceWorkingCopy = null;

    // The system properties are set only after the delegated constructor has finished, including
    // context initialisation.
    public DorriRia(ClassLoader apiClassLoader, Options options) {
        this(apiClassLoader, options, Logger.newRootLogger(), true);
        System.setProperty("dorriria.verbose", "" + options.verbose);
		System.setProperty("dorriria.debug",   "" + options.debug);
    }

    // Each entry is name|type|url; addRepos trims the padding around the pipes. Being an instance
    // field, it is initialised before the constructor body runs, so it is ready when addRepos is
    // called.
    final List<String> builtinRepos = CollectionUtil.newList(new String[]{
            "public      |http |http://repo.example/download/0.7/",
            "maven-public|maven|named://maven-public",
            "ivy-roundup |ivy  |named://ivy-roundup"});

    // Order matters: addRepos reads settings through getFile and may log a warning that formats
    // paths with libraryDir and workspaceDirs, so those must be set first. The context must exist
    // before any repository is added.
    public DorriRia(ClassLoader apiClassLoader, Options options, Logger logger, boolean inferWorkingCopies) {
        this.apiClassLoader = apiClassLoader;
        this.home           = options.home;
        this.options        = options;
        this.logger         = logger;
        this.logger_verbose = logger.newSubLogger(new ISwitch() { public boolean isOn() { return DorriRia.this.options.verbose; }});
        this.inferWorkingCopies = inferWorkingCopies;

        this.workspaceDirs  = options.workspaces;
        for (int i = 0; i < workspaceDirs.size(); i++) {
            workspaceDirs.set(i,FileUtil.canonicalFile(workspaceDirs.get(i)));
        }

        // Resolved against options.home; with the default home this is the canonical form of
        // ../_dorriria/library.
        this.libraryDir     = FileUtil.canonicalFile(getFile("library"));

        this.context        = new DorriRiaContext(this);

        // Only the http provider is registered eagerly; other types go through
        // expectProviderPlugin when a repository of that type is first located.
        providers.put("http", new HttpRepositoryProvider());

        addRepos(builtinRepos);
        // Override entries use the same name|type|url format and are added after the built-ins.
        addRepos(options.overrideRepositories);

        // newAliasRepositoryRef looks up the target reference at creation time, which is why these
        // follow addRepos(builtinRepos).
        context.addRepository(newAliasRepositoryRef("ibiblio",  "maven-public"));
        context.addRepository(newAliasRepositoryRef("ivyroundup", "ivy-roundup"));
        // restricted view of the "public" repository that only serves the 'dorriria' org
        this.context.addRepository(new RepositoryRef(this.context,"dorriria", null) {
            
            // Created on the first locate call and reused afterwards; the "public" repository is
            // looked up only then.
            private IRepository dorririaRepo = null;

            public IRepository locateRepository() {
                if (dorririaRepo == null) {
                    dorririaRepo = new DerivedRepository((AbstractReleaseRepository) DorriRia.this.context.getRepository("public").locateRepository()) {
                        protected IElementKey check(IElementKey key) throws RepositoryPluginException {
                            // Rejects every key outside the 'dorriria' org before the lookup reaches
                            // "public".
                            if (!"dorriria".equals(key.getOrg())) {
                                throw new RepositoryPluginException("org must be 'dorriria', got '" + key.getOrg() + "'");
                            }
                            return key;
                        }                        
                    };
                }
                return dorririaRepo;
            }
            
            public String getDefaultOrg() {
                return "dorriria";
            }
        });

        this.context.addRepository(new RepositoryRef(this.context,"local", null) {
            
            protected IRepository locateRepository() {
                return null;
            }
        });

        this.context.init();
    }

    public File getFile(String name) {
        return new File(home,name);
    }

    private void addRepos(List<String> repos) {
        for (String value : repos) {
            String[] name_type_url = value.split("\\|",3);
            if (name_type_url.length != 3) {
                throw new Error("Expected repos to be specified <name>|<type>|<url");
            }
            String name = name_type_url[0].trim();
			// A settings property such as repo.type-public or repo.url-public, built from the
			// trimmed name, replaces the listed value.
			final String type = getSettingProp("repo.type-" + name,name_type_url[1].trim());
			final String url  = getSettingProp("repo.url-"  + name,name_type_url[2].trim());
            context.addRepository(newLazyRepositoryRef(name, type,url));
        }
    }

    private RepositoryRef newLazyRepositoryRef(String name, final String type, final String uri) {
                
        return new RepositoryRef(this.context,name,null) {
            
            // The repository is resolved on every call. The checked exception becomes an Error,
            // because this override does not declare DorriRiaException.
            public IRepository locateRepository() {
                try {
                    // expectProviderPlugin installs the provider for this type the first time it
                    // is needed.
                    return DorriRia.this.getRepository(type,uri);
                }
                catch (DorriRiaException e) {
                    throw new Error(e);
                }
        }};
    }

    private RepositoryRef newAliasRepositoryRef(String name, String aliasedName) {
        // The target reference is captured here, while locating its repository is deferred to each
        // call.
        final RepositoryRef aliased = context.getRepository(aliasedName);
        return new RepositoryRef(context, name, null) {
            public IRepository locateRepository() {
                return aliased.locateRepository();
        }};
    }

    public Collection<Element> getResolvedLibraryElements() {
        // A live view of the cache holding only elements already resolved through
        // resolveLibraryPart.
        return libraryParts.values();
    }

    public void log(String msg) {
        logger.log(msg);
    }

    /** no side effects */
    public String getPathInWorkspace(File f) {
        // Both paths are canonical before comparison. The prefix must end at a separator, so a
        // sibling directory whose name extends the workspace name does not match; the returned
        // remainder starts with the separator.
        f = FileUtil.canonicalFile(f);
        String fpath = f.getPath();
        // Workspaces are tried in list order, so with nested workspaces the first listed one
        // containing the file wins. For example, with workspace /w, /w/a/b gives "/a/b", /w gives
        // "", and /wx/a gives null.
        for (int i = 0; i < workspaceDirs.size(); i++) {
            String wpath = workspaceDirs.get(i).getPath();
            if ((fpath + File.separator).startsWith(wpath + File.separator)) {
                return fpath.substring(wpath.length());
            }
        }
        return null;
    }

    public String formatAsDisplayPath(File f) {
        f      = FileUtil.canonicalFile(f);
        String fpath = f.getPath();
        // The library is checked before any workspace. The first workspace is labelled
        // "[workspace]" and later ones by index, so /w2/p/x under second workspace /w2 shows as
        // "[workspace1]/p/x"; a path outside all of them is returned canonical and unlabelled.
        if ((fpath + File.separator).startsWith(libraryDir.getPath() + File.separator)) {
            return "[library]" + fpath.substring(libraryDir.getPath().length());
        }
        for (int i = 0; i < workspaceDirs.size(); i++) {
            String  path = workspaceDirs.get(i).getPath();
            String  name = "[workspace" + (i == 0 ? "" : i) + "]";
            if ((fpath + File.separator).startsWith(path + File.separator)) {
                return name + fpath.substring(path.length());
            }
        }
        return fpath;
    }

    public boolean isVerbose() {
        return options.verbose;
    }

    public boolean isDEBUG() {
		return options.debug;
	}

	public File getLibraryDirectory() {
        return libraryDir;
    }

    public File getUniverseDirectory(String universe) {
        return new File(libraryDir,universe);
    }

    public File getCredentialsFile(String path) {
        return getFile("credentials/" + path);
    }

    public void registerBuilder(EKey key, BuilderPrototype builder) {
        // Builders and assemblers live in separate maps, so one key can hold one of each;
        // registering again under the same key replaces the earlier entry.
        builders.put(key,builder);
    }

    public void registerBuilder(EKey key,AbstractAssembler assembler) {
        assemblers.put(key, assembler);
    }

    public void registerRepositoryProvider(String type, AbstractRepositoryProvider plugin) {
        providers.put(type,plugin);
    }

    public BuilderPrototype expectBuilder(EKey key) throws DorriRiaException {
        BuilderPrototype r = builders.get(key); 
        if (r == null) {
            throw DorriRiaException.newProblem("Unknown builder: " + key);
        }
        return r;
    }

    public AbstractAssembler expectAssembler(EKey key) throws DorriRiaException {
        AbstractAssembler r = assemblers.get(key); 
        if (r == null) {
            throw DorriRiaException.newProblem("Unknown assembler: " + key);
        }
        return r;
    }

    private Element newPart(DorriRiaMode mode, ElementNature nature, File projectDir, EKey key) throws DorriRiaException {
        // start and end bracket element creation in the context; finally ensures end runs even
        // when construction or declaration parsing throws.
        DorriRiaContext.start(context);
        try {
            return newElement(mode,projectDir,key,nature);
        } finally {
            DorriRiaContext.end();
        }
    }

    private Element newElement(DorriRiaMode mode, File projectDir, EKey key, ElementNature nature) throws DorriRiaException {
        Element r = newElement_(mode, projectDir, key, nature); 

        // The declaration file is read from the new element's meta directory, named after the
        // element type, so creation needs that file to be present and parsable.
        Xml.DorriRiaElement declaration = (Xml.DorriRiaElement) DorriRiaUtil.parseXml(this,new File(r.getMetaDirectory(),DorriRiaUtil.elementType2xmlName(key.type)));

        r.initDeclaration(declaration);

        return r;
    }

    private Element newElement_(DorriRiaMode mode, File projectDir, EKey key, ElementNature nature) throws DorriRiaException {
        // Only component and module keys become elements; any other type ends in an Error.
        switch (key.type) {
            case component  : return new Component(mode,projectDir,this,key, nature); 
            case module     : return new Module(mode,projectDir,this,key,nature); 
            default         : throw new Error("!");
        }
    }

    public EKey remapKey(EKey key) {
        // Returns the working key recorded by newWorkspaceElement for this key, or the key
        // unchanged when none was recorded.
        EKey wkey = workspaceMapping.get(key);
        if (wkey != null) {
            return wkey;
        } else {
            return key;
        }
    }

    public File getProjectInWorkspace(String projectName) {
        // The first workspace, in list order, holding a directory with the key's default workspace
        // name is chosen.
        for (File ws : workspaceDirs) {
            File projectDir = new File(ws,projectName);
            if (projectDir.isDirectory()) {
                return projectDir;
            }
        }
        return null;
    }

    public Element newWorkspaceElement(EKey key) throws DorriRiaException {
        String   projectName = key.getDefaultWorkspaceName();
        File    projectDir = getProjectInWorkspace(projectName);

        if (projectDir != null) {
            EKey wkey = EKey.newWorkingKey(key.type,projectDir);
            // The mapping is recorded before the element is created, so it stays even if creation
            // fails.
            workspaceMapping.put(key, wkey);
            return newPart(DorriRiaMode.workspace,ElementNature.source,projectDir,wkey);
        }

        return null;
    }

    public boolean hasWorkspaceElement(EKey key) {
        String   projectName = key.getDefaultWorkspaceName();
        File    projectDir = getProjectInWorkspace(projectName);
        return projectDir != null && projectDir.exists();
    }

    public Element resolveWorkspaceElement(EKey key) throws DorriRiaException {

        // Cached under the requested key, not the working key. A null result is not cached, so a
        // project absent from every workspace is searched for again on each call.
        Element r = workspaceParts.get(key);

        if (r == null) {
            r = newWorkspaceElement(key);

            if (r != null) {

                AbstractWorkingCopy wc = inferWorkingCopy(r.getDirectory());

                // With an inferred working copy the element takes that copy's repository;
                // otherwise it has no repository.
                if (wc != null) {
                    r.setRepository(wc.getRepository());
                    r.setWorkingCopy(wc);
                } else {
                    r.setRepository(null);
                }
                workspaceParts.put(key, r);
            }

        }

        return r;

    }

    public Element resolveLibraryPart(RepositoryRef repoRef, EKey key) throws DorriRiaException {
        // Only checked when assertions are enabled.
        assert !"workspace".equals(key.version.getRevision());

        Element r = libraryParts.get(key);

        if (r == null) {
            String  universe = key.universe;
            File    universeDir = new File(getLibraryDirectory(), universe);
            File    dir4version = key.getSubDirectory(universeDir);

            RepositoryContext repoContext = repoRef.getContext();
            // Metadata is fetched into a subdirectory of library/<universe> chosen by the key, and
            // the nature and, if absent, the type are then determined from what arrived there.
            repoContext.fetchMeta(key, dir4version);

            ElementNature nature = repoContext.determineNature(key, dir4version);

            if (key.type == null) {
                ElementType type = DorriRiaUtil.determineElementType(dir4version);
                key = key.withType(type);
            }

            // The element is created and stored with the key as completed above.
            r = newPart(DorriRiaMode.library,nature,dir4version,key); 

            r.setRepository(repoContext.repo);            

            libraryParts.put(key, r);
        }

        return r;
    }

    public AbstractRepositoryProvider expectProviderPlugin(String repoType) throws DorriRiaException {
        AbstractRepositoryProvider r = providers.get(repoType);
        if (r == null) {
            // A missing provider is installed once and cached, so later lookups of the same type
            // reuse it.
            r = InstallRepoProvider.install(this,repoType);
            providers.put(repoType, r);
        }
        return r;
    }

    public String inferRepositoryType(File dir) {
        // Only Subversion checkouts, marked by a .svn directory, are recognised.
        if (new File(dir,".svn").isDirectory()) {
            return "svn";
        } else {
            return null;
        }
    }

    public AbstractWorkingCopy inferWorkingCopy(File dir) throws DorriRiaException {
        try {
            // When the constructor flag disables inference, every directory reports no working
            // copy.
            if (inferWorkingCopies) {
                String type = inferRepositoryType(dir);
                if (type != null) {
                    AbstractRepositoryProvider prov = expectProviderPlugin("svn");
                    return prov.getWorkingCopy(dir);
                }
            }
            return null;
        } catch (RepositoryPluginException e) {
            // Plugin failures become a DorriRiaException naming the directory in display form.
            throw DorriRiaException.wrapPluginException("Could not infer source control for dir '" + formatAsDisplayPath(dir) + "'",e);
        }

    }

    public IRepository getRepository(String repositoryType,String repositoryUrl) throws DorriRiaException {
        AbstractRepositoryProvider prov = expectProviderPlugin(repositoryType);
        try {
            return prov.getRepository(repositoryUrl);
        } catch (RepositoryPluginException e) {
            throw DorriRiaException.wrapPluginException("Could not creat repository '" + repositoryUrl + "'",e);
        }
    }

    public AbstractWorkingCopy getWorkspaceWorkingCopy() throws DorriRiaException {

        // A null result is not cached, so without a working copy the home directory is inspected
        // again on every call.
        if (workspaceWorkingCopy == null) {
            workspaceWorkingCopy = inferWorkingCopy(home);
        }

        return workspaceWorkingCopy;
    }

    // Merged settings; null until loadProps first runs.
    private Map props = null;

    // may be empty
    private Map readPropFile(File f) {
        // A missing file and one that fails to load both yield the shared empty map; only the
        // failure is logged.
        if (f.exists()) {
            try {
                return JSONUtil.readMap(IOUtil.fileToString(f));
            } catch (Exception e) {
                logger.log("[WARNING] Unable to load property file: " + formatAsDisplayPath(f));
            }
        }
        return CollectionUtil.EMPTY_MAP;
    }

    // cached after first read
    private Map loadProps() {

        if (props == null) {
            Map merged = new HashMap();
            merged.putAll(readPropFile(getFile("seed/settings/properties.json")));
            // The settings file is merged after the seed file, so for a key in both the settings
            // value wins, e.g. seed A and settings B give B. The merged map is kept for the rest
            // of the invocation.
            merged.putAll(readPropFile(getFile("settings/properties.json")));

            props = merged;
        }

        return props;

    }

    public String getSettingProp(String name, String defaultValue) {
        String r = getSettingProp(name);

        // A missing key and a non-string value both fall back to defaultValue.
        return r == null ? defaultValue : r;
    }

    public String getSettingProp(String name) {

        Object v = loadProps().get(name);

        try {
            // An absent key casts null and returns null; a non-string value, such as a JSON
            // number, fails the cast, is logged and is treated as missing.
            return (String) v;
        } catch (ClassCastException e) {
            logger.log("[WARNING] Unexpected value for prop '" + name + "': " + v);
            return null;
        }
    }

}
