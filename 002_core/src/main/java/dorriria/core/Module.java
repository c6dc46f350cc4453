/*
 * Represents a module element that can also act as a build plugin, declared by a
 * meta/build-plugin.xml file found at construction. When a release is registered, the plugin's
 * declared class is loaded in its own URLClassLoader over the module's release and dependency
 * classpath. The instance is then registered with DorriRia as a builder or an assembler, or kept
 * as this module's repository provider. The plugin descriptor is parsed lazily and cached. The
 * module also takes its Java version from a system jre dependency and recognises API modules by
 * their key.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.AbstractAssembler;
import dorriria.api.plugin.AbstractBuilder;
import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.BuilderPrototype;
import dorriria.core.impl.DorriRiaMode;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.EKey;
import dorriria.core.util.DorriRiaException;
import dorriria.xml.ModuleXml;
import dorriria.xml.Xml;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class Module extends Element<ModuleXml.DorririaModule> {

	public final DorriRia dorriria;
	private ModuleXml.DorririaBuildPlugin pluginXml;
	File pluginFile;
	private AbstractRepositoryProvider repositoryProvider = null;

	public Module(DorriRiaMode mode, File directory, DorriRia dorriria, EKey key, ElementNature nature)
			throws DorriRiaException {
		// The superclass constructor calls newProjectHelper, so the ModuleProjectHelper is created
		// before dorriria is assigned here.
		super(mode, directory, dorriria, key, nature);
		this.dorriria = dorriria;
		// The local variable shadows the field, which is set only when the descriptor exists;
		// isPlugin therefore reflects whether the file existed at construction time.
		File pluginFile = new File(getMetaDirectory(), "build-plugin.xml");
		if (pluginFile.exists())
			this.pluginFile = pluginFile;
	}

	public AbstractRepositoryProvider getRepositoryProvider() {
		return repositoryProvider;
	}

	@Override
	public CElement newCPart(final ConfSet conf, final ConfSet confSelected) {
		return new ModuleCPart(this, conf, confSelected);
	}

	@Override
	public ModuleProjectHelper newProjectHelper() {
		return new ModuleProjectHelper(this);
	}

	@Override
	public ModuleProjectHelper getProjectHelper() {
		return (ModuleProjectHelper) super.getProjectHelper();
	}

	@Override
	public ElementType getType() {
		return ElementType.module;
	}

	public boolean isPlugin() {
		if (pluginFile != null)
			return true;
		return false;
	}

	public ModuleXml.DorririaBuildPlugin getPluginXml() throws DorriRiaException {
		// Parsed on first use and cached; only meaningful when isPlugin is true, since pluginFile
		// is null otherwise.
		if (pluginXml == null)
			pluginXml = (ModuleXml.DorririaBuildPlugin) DorriRiaUtil.parseXml(dorriria, pluginFile);
		return pluginXml;
	}

	public Iterable<Xml.SelectAndMap> getDependenciesXml() {
		return getDeclaration().dependencies.list;
	}

	public String getJavaVersion() {
		// The tag of the first dependency with source "system" and name "jre" wins, so tag 1.8
		// gives "1.8"; without such a dependency the result is "1.6".
		for (final Xml.SelectAndMap d : getDependenciesXml()) {
			if ("system".equals(d.source) && "jre".equals(d.name))
				return d.getTag();
		}
		return "1.6";
	}

	public void registerRelease(final CElement cElement) throws DorriRiaException {
		// The checks run in the order builder, assembler, repository provider, so only the first
		// matching kind is created; a non-plugin module, or a descriptor of none of these kinds,
		// does nothing.
		if (isPlugin()) {
			final ModuleXml.DorririaBuildPlugin pluginXml = getPluginXml();
			if (pluginXml.isBuilder())
				createBuilder(cElement);
			else if (pluginXml.isAssembler())
				createAssembler(cElement);
			else if (pluginXml.isRepositoryProvider())
				createRepositoryProvider(cElement);
		}
	}

	private Collection<String> getClasspath_(CElement cElement, Scope scope) {
		// The LinkedHashSet keeps release entries ahead of dependency entries and drops duplicate
		// paths.
		final Set<String> elements = new LinkedHashSet<String>();
		((ModuleRelease) cElement.release).buildClassPath(scope, elements);
		ModuleCDependencies mcdeps = (ModuleCDependencies) cElement.getDependencies();
		mcdeps.buildClassPath(scope, elements);
		return elements;
	}

	private void logPluginPath(Collection<String> elements) {
		ILogger l = dorriria.logger;
		l.log("plugin runtime path for '" + key + "': ");
		for (String s : elements) {
			l.log("    " + dorriria.formatAsDisplayPath(new File(s)));
		}
	}

	public Collection<String> getClassPath(CElement cElement, Scope scope) {
		Collection<String> elements = getClasspath_(cElement, scope);
		if (dorriria.isVerbose())
			logPluginPath(elements);
		return elements;
	}

	/**
	 * The plugin loader has the API class loader as parent, so API types are shared with the core.
	 * The context loader is swapped during instantiation and always restored. Only
	 * ClassNotFoundException becomes an DorriRiaException; other failures are wrapped in an Error.
	 */
	public Object buildPluginInstance(final CElement cElement, final String class_) throws DorriRiaException {
		try {

			// Every call builds a fresh class loader, so separate plugin instances do not share
			// the classes loaded from the module classpath.
			final Collection<String> files = getClassPath(cElement, Scope.MAIN);
			final Collection<URL> urls = new ArrayList<URL>(files.size());
			for (final String s : files) {
				urls.add(new File(s).toURI().toURL());
			}
			final URL[] urlArray = urls.toArray(new URL[files.size()]);

			final ClassLoader moduleCl = new URLClassLoader(urlArray, dorriria.apiClassLoader);
			final ClassLoader coreCl = Thread.currentThread().getContextClassLoader();

			try {
				Thread.currentThread().setContextClassLoader(moduleCl);
				Class<?> pluginClass = moduleCl.loadClass(class_);
				// Class.newInstance needs an accessible no-argument constructor; other failures
				// raised here pass through the finally block to the outer catch.
				return pluginClass.newInstance();
			} catch (final ClassNotFoundException e) {
				String msg = "Unable to instantiate build plugin '" + class_ + "': class does not exist!";
				throw DorriRiaException.newProblem(msg);
			} finally {
				Thread.currentThread().setContextClassLoader(coreCl);
			}
		} catch (DorriRiaException e) {
			// Rethrown unchanged so the problem raised for a missing class is not wrapped by the
			// generic handler below.
			throw e;
		} catch (Exception e) {
			throw new Error(e);
		}
	}

	void createBuilder(final CElement cElement) throws DorriRiaException {
		final Object o = buildPluginInstance(cElement, getPluginXml().declareBuilder.class_);
		if (o instanceof AbstractBuilder) {
			// pluginXml is already loaded at this point by the getPluginXml call above.
			final ModuleXml.DeclareBuilder decl = pluginXml.declareBuilder;
			// The builder is wrapped in a BuilderPrototype that carries the key and the declared
			// exports.
			dorriria.registerBuilder(key, new BuilderPrototype(key, (AbstractBuilder) o, decl.exports));
		} else {
			throw DorriRiaException.newProblem("Build Plugin class not an instanceof " + AbstractBuilder.class.getName());
		}
	}

	void createAssembler(final CElement cElement) throws DorriRiaException {
		final Object o = buildPluginInstance(cElement, getPluginXml().declareAssembler.class_);
		if (o instanceof AbstractAssembler) {
			dorriria.registerBuilder(key, (AbstractAssembler) o);
		} else {
			throw DorriRiaException.newProblem("Build Plugin class not an instanceof "
					+ AbstractAssembler.class.getName());
		}
	}

	void createRepositoryProvider(final CElement cElement) throws DorriRiaException {
		final Object o = buildPluginInstance(cElement, getPluginXml().declareRepositoryProvider.class_);
		if (o instanceof AbstractRepositoryProvider) {
			// Stored here instead of being registered; InstallRepoProvider reads it through
			// getRepositoryProvider after the release build.
			repositoryProvider = (AbstractRepositoryProvider) o;
		} else {
			throw DorriRiaException.newProblem("Build Plugin class not an instanceof "
					+ AbstractRepositoryProvider.class.getName());
		}
	}

	public boolean isApi() {
		// Only modules with no universe in the "dorriria" organisation whose name starts with "api"
		// count as API modules.
		if (key.universe == null && "dorriria".equals(key.org)) {
			if (key.name.startsWith("api"))
				return true;
		}
		return false;
	}

}
