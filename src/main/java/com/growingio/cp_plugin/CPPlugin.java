/*
 * Gradle plugin entry point. It registers the cpInfo extension and then chooses a path by project
 * type: an app gets CPTransform added to the Android transform pipeline, and any other project
 * gets an assembleAar task that runs CPLibraryTransform. After evaluation it passes the build
 * script's extension values to the shared PluginConfig, and for apps the boot classpath to the
 * transform, before either of them runs.
 */
package com.growingio.cp_plugin;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.AppPlugin;
import com.android.build.gradle.LibraryPlugin;

import org.gradle.api.Action;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.logging.Logger;

public class CPPlugin implements Plugin<Project>{
    private static final String CP_INFO = "cpInfo";
    private PluginConfig pluginConfig;
    /**
     * Static, so every apply call overwrites it with the latest project's logger, which
     * onTransform passes on.
     */
    static Logger logger;

    @Override
    public void apply(Project project) {
        logger = project.getLogger();
        pluginConfig = new PluginConfig();
        project.getExtensions().create(CP_INFO,CPExtension.class);
        CPTransform cpTransform = null;
        // Only checks plugins already applied. If this plugin is applied before the Android
        // application plugin, the project takes the library branch.
        boolean isApp = project.getPlugins().hasPlugin(AppPlugin.class);
        if (isApp) {
            AppExtension appExtension = project.getExtensions().getByType(AppExtension.class);
            cpTransform = new CPTransform(project, pluginConfig);
            appExtension.registerTransform(cpTransform);
        } else {
            // The task declares no dependencies here, so it works on whatever build directory and
            // compiled classes already exist.
            project.task("assembleAar").doLast(new Action<Task>() {
                @Override
                public void execute(Task task) {
                    LibraryPlugin libraryPlugin = project.getPlugins().
                            findPlugin(LibraryPlugin.class);
                    onTransform(project, libraryPlugin);
                }
            }).setGroup("build");
        }
        // Effectively final copy so the anonymous Action can capture the transform, which stays
        // null for library projects.
        CPTransform finalCpTransform = cpTransform;
        project.afterEvaluate(new Action<Project>() {
            @Override
            public void execute(Project project) {
                if (finalCpTransform != null) {
                    AppExtension android = project.getExtensions().getByType(AppExtension.class);
                    finalCpTransform.setBootClassPath(android.getBootClasspath());
                }
                CPExtension extension = project.getExtensions().getByType(CPExtension.class);
                pluginConfig.setCPExtension(extension);
            }
        });
    }

    private void onTransform(Project project, LibraryPlugin libraryPlugin) {
        CPLibraryTransform cpLibraryTransform = new CPLibraryTransform(
                project, logger, pluginConfig, libraryPlugin);
        cpLibraryTransform.transform();
    }
}
