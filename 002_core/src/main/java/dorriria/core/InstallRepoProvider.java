/*
 * Obtains the repository provider for a repository type. The "http" type uses a built-in shared
 * provider, while every other known type is fetched and built as a dorriria release module in a
 * separate DorriRia run, and that module then supplies the provider. In both paths the returned
 * provider gets its logger and credentials set before it is handed back.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.EKey;
import dorriria.core.impl.Task;
import dorriria.core.impl.Version;
import dorriria.core.util.DorriRiaException;
import dorriria.repo.http.HttpRepositoryProvider;
import dorriria.util.CollectionUtil;

import java.util.Map;

public class InstallRepoProvider extends DorriRiaRunner {

	// built-in provider used for the "http" repository type
	public static final AbstractRepositoryProvider HTTP_PROVIDER = new HttpRepositoryProvider();

	/**
	 * Maps a repository type to its plugin module name; install rejects any type missing from this
	 * map.
	 */
	private static Map<String, String> type2plugin = CollectionUtil.newMap("svn", "repo.svn", "maven", "repo.maven",
			"ivy", "repo.ivy", "http", "repo.http");

	/**
	 * Default versions, which the "version-<name>" setting can override per module; "repo.http"
	 * needs no entry because install returns before looking it up.
	 */
	private static Map<String, Version> name2version = CollectionUtil.newMap("repo.svn", Version.newTag("0.7-1"),
			"repo.maven", Version.newTag("0.7-1"), "repo.ivy", Version.newTag("0.7"));

	private static Version getVersion(DorriRia dorriria, String name) {
		String versionStr = dorriria.getSettingProp("version-" + name);
		return Version.fromString(versionStr, name2version.get(name));
	}

	/**
	 * Depending on the type of repository... takes a key of a plugin prepares
	 * it and sets it up.
	 */
	public static AbstractRepositoryProvider install(DorriRia dorriria, String repoType) throws DorriRiaException {
		dorriria.logger.log("*using repository provider '" + repoType + "'");
		if ("http".equals(repoType)) {
			HTTP_PROVIDER.initLogger(dorriria.logger.newSubLogger("repo.http"));
			HTTP_PROVIDER.initCredentials(dorriria.getCredentialsFile("repo.http.logins"));
			return HTTP_PROVIDER;
		}
		String name = type2plugin.get(repoType);
		if (name == null)
			throw DorriRiaException.newProblem("Unknown repository type: " + repoType);
		Version v = getVersion(dorriria, name);
		EKey key = new EKey(ElementType.module, "release", "dorriria", name, v);

		// The nested build runs from a clone of the caller's options, with skipping and verbose
		// output turned off.
		DorriRia.Options options = (DorriRia.Options) dorriria.options.clone();
		options.noSkipping = false;
		options.verbose = false;

		DorriRia installBuild = new DorriRia(dorriria.apiClassLoader, options, //
				dorriria.logger_verbose.newSubLogger("Installing " + key.fullname()), //
				false);
		String source = "public";
		// A moving version is resolved from the "local" source, a fixed one from "public".
		if (key.version.isMoving())
			source = "local";
		Module module = (Module) installBuild.context.resolveElement(source, key);
		InstallRepoProvider install = new InstallRepoProvider(installBuild, module);

		try {
			install.go();
		} catch (Exception e) {
			throw DorriRiaException.newProblem("Failed to install repository provider: " + e.getMessage(), e);
		}

		// The provider is read from the module after its release build, and a null provider is
		// reported as a problem rather than returned.
		AbstractRepositoryProvider r = module.getRepositoryProvider();
		if (r == null)
			throw DorriRiaException
					.newProblem("Module '" + module.key + "' does not provide a repository provider");
		r.initLogger(dorriria.logger.newSubLogger(key.name));
		r.initCredentials(dorriria.getCredentialsFile("repo." + repoType + ".logins"));
		return r;
	}

	final Module module;

	public InstallRepoProvider(final DorriRia dorriria, final Module module) {
		super(dorriria);
		this.module = module;
	}

	@Override
	public void go() throws Exception {
		// Builds the module's release using the empty configuration selection.
		go(module.getCPart(ConfSet.EMPTY), Task.build_release);
	}

}
