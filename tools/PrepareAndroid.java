// Build step that Maven runs at generate-sources (exec-maven-plugin), with the JDK's single-file launcher:
// puts each AAR's classes into target/classes, links the app's and the AARs' resources with aapt (R classes and
// target/resources.ap_), writes the view-binding classes of the app's layouts and Robolectric's test config.
// Arguments: the target folder (holding aars.txt, written by maven-dependency-plugin) and the generated sources folder.
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * main runs its steps in a fixed order: AAR extraction and the aapt link come first, and the test
 * config written last points at the resources.ap_ that aapt produced; a failed aapt run ends main
 * before any binding or config is written.
 */
public class PrepareAndroid {
    /**
     * The same package is used three ways: as the package of every generated binding, as the
     * prefix of their R references, and as the custom package in the test config.
     */
    static final String PACKAGE = "com.oblevan.chips.tpsiprd";
    /**
     * Used with getAttributeNS to read android:id, which only works because parse builds
     * namespace-aware documents.
     */
    static final String ANDROID = "http://schemas.android.com/apk/res/android";

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]).toAbsolutePath();
        Path generated = Paths.get(args[1]).toAbsolutePath();
        Path manifest = Paths.get("src/main/AndroidManifest.xml").toAbsolutePath();
        Path apk = target.resolve("resources.ap_");
        // The app's own res is the first -S; each AAR's res is appended in the loop below, and
        // --auto-add-overlay lets those later folders add resources the app does not declare.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", generated.toString(), "-F", apk.toString(), "-S", "src/main/res"));
        // Holds the manifest package of each AAR that has resources, so aapt also writes an R
        // class under each library's package for its own code to resolve.
        List<String> packages = new ArrayList<>();
        // aars.txt holds the AAR paths joined by the platform path separator; trim drops the
        // trailing newline the file may end with.
        for (String aar : Files.readString(target.resolve("aars.txt")).trim().split(File.pathSeparator)) {
            // Each AAR unpacks under target/aars named by its file name, e.g. foo-1.0.aar goes to
            // target/aars/foo-1.0.aar/.
            Path dir = target.resolve("aars").resolve(Paths.get(aar).getFileName().toString());
            unzip(Paths.get(aar), dir);
            // classes.jar and every jar in libs/ are merged into the one target/classes folder; an
            // AAR without classes.jar is passed over by the exists check below.
            List<Path> jars = new ArrayList<>(List.of(dir.resolve("classes.jar")));
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (Stream<Path> libs = Files.list(dir.resolve("libs"))) {
                    libs.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
                }
            }
            // Jars are unpacked with REPLACE_EXISTING, so on a duplicate entry name the jar
            // unpacked later wins.
            for (Path jar : jars) {
                if (Files.exists(jar)) unzip(jar, target.resolve("classes"));
            }
            Path res = dir.resolve("res");
            // Only AARs with a res folder are rewritten, added to aapt and read for their package.
            if (Files.isDirectory(res)) {
                rewriteForAapt(res);
                aapt.add("-S");
                aapt.add(res.toString());
                packages.add(parse(dir.resolve("AndroidManifest.xml")).getAttribute("package"));
            }
        }
        // The packages are joined with ':'; if no AAR has resources the value is an empty string.
        aapt.add("--extra-packages");
        aapt.add(String.join(":", packages));
        Files.createDirectories(generated);
        // inheritIO sends aapt's output to the build console; any nonzero exit stops the build
        // here.
        if (new ProcessBuilder(aapt).inheritIO().start().waitFor() != 0) throw new IllegalStateException("aapt failed");

        Path bindings = generated.resolve(PACKAGE.replace('.', '/')).resolve("databinding");
        Files.createDirectories(bindings);
        // Every file in the layout folder gets a binding; Files.list is not recursive and gives no
        // set order.
        try (Stream<Path> layouts = Files.list(Paths.get("src/main/res/layout"))) {
            for (Path layout : (Iterable<Path>) layouts::iterator) writeBinding(layout, bindings);
        }

        // This properties file is written into test-classes so it is on the test classpath, giving
        // the merged manifest, the resource APK and the package.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + apk
                + "\nandroid_custom_package=" + PACKAGE + "\n");
    }

    /**
     * Directory entries are skipped because createDirectories makes parents per file;
     * module-info.class and META-INF .SF/.RSA/.DSA signature files are skipped so no jar's module
     * descriptor or signature lands in the merged folder, e.g. META-INF/CERT.RSA is dropped while
     * META-INF/MANIFEST.MF is kept.
     */
    static void unzip(Path zip, Path into) throws IOException {
        try (ZipFile file = new ZipFile(zip.toFile())) {
            for (ZipEntry entry : Collections.list(file.entries())) {
                String name = entry.getName();
                if (entry.isDirectory() || name.endsWith("module-info.class") || name.matches("META-INF/.*\\.(SF|RSA|DSA)")) continue;
                Path out = into.resolve(name);
                Files.createDirectories(out.getParent());
                try (InputStream in = file.getInputStream(entry)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Rewrites what aapt v1 rejects in AAR resources. */
    static void rewriteForAapt(Path res) throws IOException {
        // Walks every XML under res recursively. Folders whose name starts with values (values,
        // values-v21) turn <id name="x"/> into <item type="id" name="x"/> and drop format from
        // <attr> redeclaring an android: attribute, whether format comes before or after name,
        // e.g. <attr name="android:textSize" format="dimension"/> becomes <attr
        // name="android:textSize"/>. Other folders turn "@id/ into "@+id/; only changed files are
        // written back.
        try (Stream<Path> files = Files.walk(res)) {
            for (Path xml : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".xml"))::iterator) {
                String text = Files.readString(xml);
                String rewritten = xml.getParent().getFileName().toString().startsWith("values")
                        ? text.replaceAll("<id name=\"([^\"]*)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                            .replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:")
                            .replaceAll("(<attr name=\"android:[^\"]*\")\\s+format=\"[^\"]*\"", "$1")
                        : text.replace("\"@id/", "\"@+id/");
                if (!rewritten.equals(text)) Files.writeString(xml, rewritten);
            }
        }
    }

    /**
     * Namespace awareness is needed for android:id; the unprefixed package and layout attributes
     * are still read with getAttribute.
     */
    static Element parse(Path xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(xml.toFile()).getDocumentElement();
    }

    /** One class per layout: a field per view with an id, an include with an id as its layout's binding. */
    static void writeBinding(Path layout, Path into) throws Exception {
        // For activity_main.xml the name is activity_main and the class ActivityMainBinding.
        String name = layout.getFileName().toString().replace(".xml", "");
        String binding = camel(name, true) + "Binding";
        Element root = parse(layout);
        String rootType = viewClass(root.getTagName());
        StringBuilder fields = new StringBuilder();
        StringBuilder assignments = new StringBuilder();
        // The root is listed first, then every descendant in document order, so a root with an id
        // also gets a field.
        List<Element> views = new ArrayList<>(List.of(root));
        NodeList all = root.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) views.add((Element) all.item(i));
        for (Element view : views) {
            String id = view.getAttributeNS(ANDROID, "id");
            // Views without android:id get no field, and fragment tags are left out even with one.
            if (id.isEmpty() || view.getTagName().equals("fragment")) continue;
            // The id "@+id/login_button" gives idName login_button and field loginButton.
            String idName = id.substring(id.indexOf('/') + 1);
            String field = camel(idName, false);
            // The root is the binding's root even where an <include> gives it another id.
            String find = view == root ? "rootView" : "rootView.findViewById(" + PACKAGE + ".R.id." + idName + ")";
            // An include with an id gets a field typed by its layout's binding, e.g.
            // layout="@layout/toolbar_main" gives ToolbarMainBinding, filled by bind() on the view
            // found by that id.
            if (view.getTagName().equals("include")) {
                String included = view.getAttribute("layout");
                String type = camel(included.substring(included.indexOf('/') + 1), true) + "Binding";
                fields.append("    public final ").append(type).append(' ').append(field).append(";\n");
                assignments.append("        ").append(field).append(" = ").append(type).append(".bind(").append(find).append(");\n");
            } else {
                // Plain views are typed through viewClass, so TextView becomes
                // android.widget.TextView.
                fields.append("    public final ").append(viewClass(view.getTagName())).append(' ').append(field).append(";\n");
                assignments.append("        ").append(field).append(" = ").append(find).append(";\n");
            }
        }
        // inflate never lets the inflater attach; it adds the view itself when attachToParent is
        // set. bind casts the root to rootType, so a view of another type fails there.
        String source = "package " + PACKAGE + ".databinding;\n\n"
                + "public final class " + binding + " implements androidx.viewbinding.ViewBinding {\n"
                + "    private final " + rootType + " rootView;\n" + fields + "\n"
                + "    private " + binding + "(" + rootType + " rootView) {\n        this.rootView = rootView;\n" + assignments + "    }\n\n"
                + "    @Override\n    public " + rootType + " getRoot() {\n        return rootView;\n    }\n\n"
                + "    public static " + binding + " inflate(android.view.LayoutInflater inflater) {\n"
                + "        return inflate(inflater, null, false);\n    }\n\n"
                + "    public static " + binding + " inflate(android.view.LayoutInflater inflater, android.view.ViewGroup parent, boolean attachToParent) {\n"
                + "        android.view.View root = inflater.inflate(" + PACKAGE + ".R.layout." + name + ", parent, false);\n"
                + "        if (attachToParent) parent.addView(root);\n        return bind(root);\n    }\n\n"
                + "    public static " + binding + " bind(android.view.View root) {\n"
                + "        return new " + binding + "((" + rootType + ") root);\n    }\n}\n";
        Files.writeString(into.resolve(binding + ".java"), source);
    }

    /**
     * A tag with a dot is taken as a full class name; WebView and the five android.view names are
     * mapped, and any other tag is assumed to be in android.widget, e.g. ScrollView gives
     * android.widget.ScrollView.
     */
    static String viewClass(String tag) {
        if (tag.contains(".")) return tag;
        if (tag.equals("WebView")) return "android.webkit.WebView";
        if (List.of("View", "ViewGroup", "ViewStub", "SurfaceView", "TextureView").contains(tag)) return "android.view." + tag;
        return "android.widget." + tag;
    }

    /**
     * Splits on underscores and drops empty parts, so doubled or edge underscores vanish; only
     * each part's first character is changed, so btn_submit_2 gives btnSubmit2, or BtnSubmit2 with
     * upperFirst.
     */
    static String camel(String snake, boolean upperFirst) {
        StringBuilder out = new StringBuilder();
        for (String part : snake.split("_")) {
            if (part.isEmpty()) continue;
            boolean upper = upperFirst || out.length() > 0;
            out.append(upper ? Character.toUpperCase(part.charAt(0)) + part.substring(1) : part);
        }
        return out.toString();
    }
}
