// Runs in generate-sources (gmavenplus): Maven puts no AAR on a class path, so each AAR is unpacked and its
// classes.jar stands in for it; aapt then makes R.java and the resource apk from src/main/res and the AARs' res.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

def target = new File(project.build.directory)
def base = project.basedir
def jar = new DefaultArtifactHandler('jar')
jar.addedToClasspath = true
def resDirs = [], packages = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}-${a.artifactId}")
    if (!dir.exists()) {
        def zip = new ZipFile(a.file)
        zip.entries().each { e ->
            def f = new File(dir, e.name)
            if (e.directory) f.mkdirs() else { f.parentFile.mkdirs(); f.bytes = zip.getInputStream(e).bytes }
        }
        zip.close()
    }
    a.file = new File(dir, 'classes.jar')
    a.artifactHandler = jar
    def res = new File(dir, 'res')
    if (res.list()) {
        resDirs << res.path
        packages << new groovy.xml.XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.text()
    }
}

def r = new File(target, 'generated-sources/r')
r.mkdirs()
def assets = new File(target, 'assets')
assets.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', "$base/src/main/AndroidManifest.xml",
           '-S', "$base/src/main/res"] + resDirs.collectMany { ['-S', it] } +
          ['-I', '/usr/share/android-framework-res/framework-res.apk', '-J', r.path,
           '--custom-package', 'com.pridelia.bigproject', '--extra-packages', packages.join(':'),
           '-F', "$target/resources.ap_"]
def p = cmd.execute()
p.waitForProcessOutput(System.out, System.err)
if (p.exitValue() != 0) throw new IllegalStateException('aapt failed: ' + cmd.join(' '))
project.addCompileSourceRoot(r.path)
project.addCompileSourceRoot("$base/stubs/app")
project.addTestCompileSourceRoot("$base/stubs/server")

// Robolectric finds the resources through this file on the test class path.
def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_resource_apk=$target/resources.ap_\nandroid_merged_manifest=$base/src/main/AndroidManifest.xml\n" +
        "android_merged_assets=$assets\nandroid_custom_package=com.pridelia.bigproject\n"
