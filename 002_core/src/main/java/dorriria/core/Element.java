/*
 * Models one buildable element rooted at a canonical directory, from which the meta, build,
 * release and project directories are derived once at construction. Subclasses supply the element
 * type, the project helper and the per-configuration part. getCPart resolves a selected
 * configuration through the declaration's aliases and caches one CElement per resolved set. Calls
 * that read the declaration, such as getAliases and getConfsNotUsedInName, need initDeclaration to
 * have run first. The repository, the working copy and the single Eclipse project are attached
 * later through setters and create methods, and the source modification time is computed once and
 * then cached.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.DorriRiaMode;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.EKey;
import dorriria.core.impl.Version;
import dorriria.core.util.DorriRiaException;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.xml.Xml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

abstract public class Element<D extends Xml.DorriRiaElement> {

    /**
     * Corresponds to the { xxx } directory: the parent of the intended
     * meta-information files, such as build.xml.
     */
    private final File directory;
    public final ElementResolver resolver;
    public final DorriRiaMode mode;
    public final DorriRiaContext context;
    private IRepository repository = null;
    private AbstractWorkingCopy workingCopy = null;

    // ==========

    public final EKey key;
    /**
     * Canonical { xxx }/meta; hasMetaDirectory, lastModificationOfSource and getLastCommitDate all
     * read it.
     */
    private final File metaDir;
    private D declaration;

    /**
     * private build dir. Source build dir is same for all configurations.
     */
    private final File buildDir;

    /**
     * release destination for all sources configurations
     */
    private final File releaseDir;

    private final File projectDir;

    public final ElementNature nature;
    private ProjectHelper projectHelper;
    private EclipseProject eclipseProject;
    /**
     * Cache of configured parts keyed by the alias-resolved configuration; getCPart fills it and
     * nothing removes entries.
     */
    private Map<ConfSet, CElement> configurations = new HashMap<ConfSet, CElement>();
    /**
     * Null until lastModificationOfSource first runs; after that the cached value is returned even
     * if files change on disk.
     */
    private Long lastModified = null;

    public Element(final DorriRiaMode mode, final File directory, final ElementResolver resolver, final EKey key,
            final ElementNature nature) throws DorriRiaException {
        assert key.universe != null;
        this.directory = FileUtil.canonicalFile(directory);
        this.mode = mode;
        this.resolver = resolver;
        this.context = new DorriRiaContext(this, DorriRiaContext.Type.main);
        this.key = key;
        metaDir = FileUtil.canonicalFile(getFile("meta"));
        // In library mode the sources live under { xxx }/project; in every other mode the project
        // directory is { xxx } itself.
        projectDir = FileUtil.canonicalFile(getFile(mode == DorriRiaMode.library ? "project" : "."));
        buildDir = FileUtil.canonicalFile(getFile("build"));
        releaseDir = FileUtil.canonicalFile(getFile("release"));
        this.nature = nature;
        // newProjectHelper runs inside this constructor, before any subclass constructor body, so
        // an override sees its own subclass fields still unassigned; non-source elements keep a
        // null helper, which expectProjectHelper reports.
        if (isSource())
            projectHelper = newProjectHelper();
    }

    /**
     * Calculates the configuration for this element for the passed
     * configuration selector to be used to track builds.
     */
    abstract public CElement newCPart(final ConfSet conf, final ConfSet confSelected);

    abstract public ProjectHelper newProjectHelper() throws DorriRiaException;

    public void initDeclaration(final D declaration) throws DorriRiaException {
        this.declaration = declaration;
    }

    public File getDirectory() {
        return directory;
    }

    /**
     * Gives a subfile of this module.
     */
    public File getFile(final String name) {
        return new File(directory, name);
    }

    public boolean isWorkspace() {
        if (mode == DorriRiaMode.workspace)
            return true;
        return false;
    }

    public IRepository getRepository() {
        return repository;
    }

    public void setRepository(final IRepository repository) {
        this.repository = repository;
        // The repository is registered under the name "local" in the element's own context and,
        // for source elements, also in the project helper's context, so both resolve against it.
        context.addRepository("local", repository, key.org);
        if (isSource())
            getProjectHelper().context.addRepository("local", repository, key.org);
    }

    public AbstractWorkingCopy getWorkingCopy() {
        return workingCopy;
    }

    public void setWorkingCopy(final AbstractWorkingCopy workingCopy) {
        this.workingCopy = workingCopy;
    }

    public boolean hasMetaDirectory() {
        return metaDir.exists();
    }

    /**
     * Source meta info directory: { xxx }/meta
     */
    public File getMetaDirectory() {
        return metaDir;
    }

    abstract public ElementType getType();

    public D getDeclaration() {
        return declaration;
    }

    public String getName() {
        return key.fullname();
    }

    public Version getVersion() {
        return key.version;
    }

    @Override
    public String toString() {
        return mode.code + " " + key;
    }

    /**
     * Returns the newest deep modification time among the project-directory entries whose names
     * start with "src" and the meta directory; for example, src at 100 and meta at 250 give 250.
     */
    public long lastModificationOfSource() {
        if (lastModified == null) {
            long r = Long.MIN_VALUE;
            final File[] fs = getProjectDirectory().listFiles();
            if (fs != null) {
                for (final File f : fs) {
                    if (f.getName().startsWith("src"))
                        r = Math.max(r, FileUtil.deepLastModified(f));
                }
                r = Math.max(r, FileUtil.deepLastModified(getMetaDirectory()));
            } else {
                r = Long.MAX_VALUE;
            }
            lastModified = r;
        }
        return lastModified;
    }

    // ==== build dir

    public boolean hasBuildDirectory() {
        return buildDir.exists();
    }

    /**
     * private
     */
    public File getBuildDirectory() {
        return buildDir;
    }

    // ==== dist dir

    public boolean hasReleaseDirectory() {
        return releaseDir.exists();
    }

    /**
     * public
     */
    public File getReleaseDirectory() {
        return releaseDir;
    }

    // ==== source dir

    /**
     * True if the project directory exists.
     */
    public boolean hasProjectDirectory() {
        return projectDir.exists();
    }

    /**
     * Project directory: { xxx }/project in library mode, { xxx } otherwise.
     */
    public File getProjectDirectory() {
        return projectDir;
    }

    /**
     * True if there is no released file nor build file
     */
    public boolean buildIsClean() {
        // Clean only when neither the build nor the release directory exists; an existing but
        // empty directory still counts as not clean.
        if (hasBuildDirectory() || hasReleaseDirectory())
            return false;
        return true;
    }

    /**
     * Removes the private build directory and the public release directory, the same two that
     * buildIsClean checks.
     */
    public void buildClean() {
        FileUtil.deleteDir(getBuildDirectory());
        FileUtil.deleteDir(getReleaseDirectory());
    }

    public ProjectHelper getProjectHelper() {
        return projectHelper;
    }

    /**
     * Non-source elements never get a helper in the constructor, so this always throws for them.
     */
    public ProjectHelper expectProjectHelper() throws DorriRiaException {
        final ProjectHelper r = getProjectHelper();
        if (r == null)
            throw DorriRiaException.newProblem("Build context unavailable: " + key);
        return r;
    }

    /**
     * Replaces aliases in the selected configuration by their definitions; an
     * empty selection maps to the "[default]" alias if one is declared.
     */
    private ConfSet actualConfiguration(final ConfSet configurationSelected) throws DorriRiaException {
        // Aliases are re-read from the declaration on every call rather than cached.
        final Map<String, ConfSet> aliases = this.getAliases();
        if (configurationSelected.isEmpty()) {
            final ConfSet actual = aliases.get("[default]");
            if (actual != null)
                return actual;
            return configurationSelected;
        }
        // Expansion is one level deep: each selected name that is an alias is replaced by its
        // declared set and other names pass through, so with alias full = {a, b} the selection
        // {full, c} becomes {a, b, c}; with no aliases the selection is returned unchanged.
        ConfSet configuration = configurationSelected;
        if (aliases.size() > 0) {
            final ConfSet.Builder b = new ConfSet.Builder();
            for (final String c : configurationSelected.asCollection()) {
                if (aliases.containsKey(c))
                    b.addAll(aliases.get(c));
                else
                    b.add(c);
            }
            configuration = b.build();
        }
        return configuration;
    }

    public Set<String> listCheckedIn() {
        final File dir = getFile("checkedin");
        // A missing checkedin directory yields the shared CollectionUtil.EMPTY_SET; otherwise the
        // result is a new set of entry names, not paths.
        if (!dir.isDirectory())
            return CollectionUtil.EMPTY_SET;
        final String[] fs = dir.list();
        final Set<String> r = new HashSet<String>(fs.length);
        for (final String f : fs) {
            r.add(f);
        }
        return r;
    }

    /**
     * Caching by the resolved set means selections that expand to the same configurations share
     * one CElement, and that CElement keeps the confSelected of the first request.
     */
    public CElement getCPart(final ConfSet configurationSelected) throws DorriRiaException {
        final ConfSet configuration = actualConfiguration(configurationSelected);
        CElement r = configurations.get(configuration);
        if (r == null) {
            r = newCPart(configuration, configurationSelected);
            configurations.put(configuration, r);
        }
        return r;
    }

    /**
     * Only one Eclipse project exists per element. The first call creates it from cElement and
     * stores its configuration, turning an IOException into an Error. Later calls return it only
     * when their CElement has an equal configuration, and throw an Error otherwise.
     */
    public EclipseProject createEclipseProject(final CElement cElement) {
        if (eclipseProject == null) {
            eclipseProject = cElement.newEclipseProject();
            try {
                eclipseProject.storeConfiguration();
            } catch (final IOException e) {
                throw new Error("Unable to store configuration", e);
            }
            return eclipseProject;
        }
        if (cElement.getConfiguration().equals(eclipseProject.getConfiguration()))
            return eclipseProject;
        throw new Error("Attempted to have eclipse project for '" + key + "'"
                + "with 2 different configurations: " //
                + "\n" + cElement.getConfiguration() //
                + "\n" + eclipseProject.getConfiguration());
    }

    /**
     * Throws unless createEclipseProject has already run for this element.
     */
    public EclipseProject expectEclipseProject() {
        if (eclipseProject == null)
            throw new RuntimeException("No eclipse project for " + key);
        return eclipseProject;
    }

    /**
     * Maps each declared configuration that has an aliases attribute to its parsed set;
     * configurations without one are left out and so are never expanded by actualConfiguration.
     */
    Map<String, ConfSet> getAliases() throws DorriRiaException {
        final Map<String, ConfSet> r = new HashMap<String, ConfSet>();
        for (final Xml.Configuration c : getDeclaration().configurations) {
            if (c.aliases != null) {
                final ConfSet confs = DorriRiaUtil.parseConfSet(c.aliases);
                r.put(c.name, confs);
            }
        }
        return r;
    }

    /**
     * Names of the configurations declared as not used in the name.
     */
    public Collection<String> getConfsNotUsedInName() {
        final Collection<String> r = new ArrayList<String>();
        // Only configurations whose useInName is Boolean.FALSE are returned; a null value counts
        // as used in the name.
        for (final Xml.Configuration c : getDeclaration().configurations) {
            if (c.useInName == Boolean.FALSE) {
                r.add(c.name);
            }
        }
        return r;
    }

    public boolean isSource() {
        return nature.isSource();
    }

    /**
     * Adds ignores to i. e. svn or git
     */
    public void addIgnores(final List<String> patterns) {
        // Calling this on a non-workspace element is an error, while a workspace without a working
        // copy silently ignores the patterns.
        if (!isWorkspace())
            throw new Error("Tryed to add a ignores to a non-workspace element: " + this);
        final AbstractWorkingCopy wc = getWorkingCopy();
        if (wc == null)
            return;
        wc.addIgnores(patterns);
    }

    public void addIgnores(final String... patterns) {
        addIgnores(CollectionUtil.newList(patterns));
    }

    /**
     * A workspace reports the current time. Otherwise the timestamp file in the meta directory is
     * used, falling back to the project directory's modification time, which File.lastModified
     * gives as 0 when the directory is missing.
     */
    public Date getLastCommitDate() {
        if (isWorkspace())
            return new Date();
        Date r = FileUtil.readTimestampFile(getMetaDirectory());
        if (r == null)
            r = new Date(getProjectDirectory().lastModified());
        return r;
    }

}
