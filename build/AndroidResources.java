// Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that the
// dependency plugin copied, makes their res/ acceptable to Debian's aapt 1, compiles the app's
// resources with ids pinned to the hand-written R.java, and puts the AARs' classes on the class path.
// Usage: java build/AndroidResources.java <project dir> <target dir>
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class AndroidResources {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Written to the test config as android_custom_package; the aapt run itself takes its
     * --custom-package from the first library's manifest instead.
     */
    static final String APP_PACKAGE = "com.bravomex.snbattlezone";
    /** aapt 1 wants attr at type 0x01, where R.java has anim: anim is compiled here and swapped afterwards. */
    static final int ANIM_TYPE = 0x01, ANIM_BUILD_TYPE = 0x04;
    /** Framework attrs newer than framework-res.apk (API 29) that library resources use, with their real ids. */
    static final Map<String, String> NEWER_FRAMEWORK_ATTRS = Map.of("lStar", "0x01010647");

    /**
     * Set at the start of main and read by the later steps, so no other method works before main
     * has assigned them; work is target/android, which holds the unpacked AARs, the rewritten
     * resources, the pinned ids and the built APK.
     */
    static Path project, target, work;

    /**
     * Runs the steps in the order each one needs: libraries are unpacked before their macros are
     * read, all macros are collected before any library is rewritten, public.xml is written before
     * aapt runs, and the APK and generated R sources are swapped only after aapt has produced
     * them.
     */
    public static void main(String[] args) throws Exception {
        project = Path.of(args[0]).toAbsolutePath();
        target = Path.of(args[1]).toAbsolutePath();
        work = target.resolve("android");
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        // Runtime AARs come back material-first, and their jars are unpacked into target/classes;
        // test AARs only add classes to test-classes, and their resources are not compiled.
        List<Path> libs = unpack(target.resolve("aars"), work.resolve("aars"), classes);
        unpack(target.resolve("test-aars"), work.resolve("test-aars"), testClasses);

        Map<String, String> macros = new HashMap<>();
        // Macros are gathered from every library before any is rewritten, because a resource in
        // one library can use a macro defined in another; a later definition with the same name
        // replaces an earlier one.
        for (Path lib : libs) collectMacros(lib.resolve("res"), macros);
        List<Path> libRes = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        for (Path lib : libs) {
            Path res = lib.resolve("res");
            Path rtxt = lib.resolve("R.txt");
            // A library is skipped unless it has a res folder and a non-empty R.txt, which keeps
            // libRes and packages in step: entry i of one belongs to entry i of the other.
            if (!Files.isDirectory(res) || !Files.exists(rtxt) || Files.size(rtxt) == 0) continue;
            // Each library's rewritten copy goes into work/res/<aar name>, which fixLibraryRes
            // clears first.
            Path fixed = work.resolve("res").resolve(lib.getFileName());
            fixLibraryRes(res, fixed, macros);
            libRes.add(fixed);
            packages.add(manifestPackage(lib.resolve("AndroidManifest.xml")));
        }

        Path appRes = project.resolve("src/main/res");
        Path pinned = work.resolve("pinned-res");
        // The pinned ids live in their own res folder, passed as a second -S so its public.xml and
        // ids.xml merge with the app's resources.
        writePublicXml(appRes, libRes, pinned);
        Path frameworkExtra = buildFrameworkExtra();

        Path gen = target.resolve("generated-sources/aapt");
        // The generated sources folder is emptied first, so no R.java from an earlier run stays
        // behind.
        deleteTree(gen);
        Files.createDirectories(gen);
        Path apk = work.resolve("resources.ap_");
        // -m makes a package folder per R class under -J, --auto-add-overlay lets later -S folders
        // add resources absent from earlier ones, and the second -I supplies the attrs newer than
        // framework-res.apk; aapt gives the first -S folder precedence, so the app's res wins over
        // the libraries.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", project.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", FRAMEWORK, "-I", frameworkExtra.toString(),
                "-F", apk.toString(), "-J", gen.toString(),
                "-S", appRes.toString(), "-S", pinned.toString()));
        for (Path r : libRes) { cmd.add("-S"); cmd.add(r.toString()); }
        // The first package, material's after unpack's sort, gets the main R class; every other
        // library package gets its own copy through --extra-packages, joined with colons, e.g.
        // "androidx.appcompat:androidx.core".
        cmd.add("--custom-package");
        cmd.add(packages.get(0));
        cmd.add("--extra-packages");
        cmd.add(String.join(":", packages.subList(1, packages.size())));
        run(cmd);

        // The same swap runs on the APK and on every generated .java file, so an id that aapt
        // built at type 0x04 reads 0x01 in both afterwards and R sources agree with the compiled
        // table.
        swapTypeIds(apk);
        try (Stream<Path> s = Files.walk(gen)) {
            for (Path java : s.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList())) {
                Files.writeString(java, swapHexIds(Files.readString(java)));
            }
        }

        // Placed on the test class path so the test runtime finds the manifest, the compiled
        // resources.ap_ and the app package.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + project.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    // ---- AARs ----

    static List<Path> unpack(Path aarDir, Path into, Path classesDir) throws IOException {
        // Returns the unpacked AAR folders in processing order, or an empty list when aarDir does
        // not exist, so a build without test AARs still runs.
        List<Path> out = new ArrayList<>();
        if (!Files.isDirectory(aarDir)) return out;
        List<Path> aars;
        try (Stream<Path> s = Files.list(aarDir)) {
            // Names are sorted first so the order is the same on every run.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        // material first: its package becomes aapt's --custom-package
        aars.sort(Comparator.comparing(p -> !p.getFileName().toString().startsWith("material-")));
        // List.sort is stable, so the material-first key keeps alphabetical order inside each
        // group: [appcompat-x.aar, core-y.aar, material-z.aar] becomes [material-z.aar,
        // appcompat-x.aar, core-y.aar].
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = into.resolve(name);
            // The target folder is deleted before unzipping, so nothing from a previous run
            // survives in it.
            deleteTree(dir);
            unzip(aar, dir);
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                    s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
                }
            }
            for (Path jar : jars) unzip(jar, classesDir);
            out.add(dir);
        }
        return out;
    }

    /**
     * Extracts entries in archive order, skipping folders, META-INF and module-info.class, and
     * overwrites files already present.
     */
    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory() || n.startsWith("META-INF/") || n.endsWith("module-info.class")) continue;
                Path p = dir.resolve(n).normalize();
                // Entries whose normalised path falls outside dir, such as ../x, are skipped.
                if (!p.startsWith(dir)) continue;
                Files.createDirectories(p.getParent());
                Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Takes the first package="..." value in the raw manifest text; a manifest without one stops
     * the build with an IOException.
     */
    static String manifestPackage(Path manifest) throws IOException {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!m.find()) throw new IOException("no package in " + manifest);
        return m.group(1);
    }

    // ---- making library res acceptable to aapt 1 ----

    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
    /**
     * Matches an API-level qualifier only at the end of a folder name: values-v31 and
     * values-night-v30 give 31 and 30, while values-v21-land gives no match.
     */
    static final Pattern QUALIFIED_V = Pattern.compile("-v(\\d+)$");

    /**
     * Scans every XML file under res for macro definitions and records each body trimmed; a
     * missing res folder adds nothing.
     */
    static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        if (!Files.isDirectory(res)) return;
        try (Stream<Path> s = Files.walk(res)) {
            for (Path p : s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                Matcher m = MACRO.matcher(Files.readString(p));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
        }
    }

    static String expandMacros(String s, Map<String, String> macros) {
        for (int i = 0; i < 10 && s.contains("@macro/"); i++) {
            Matcher m = Pattern.compile("@macro/([\\w.]+)").matcher(s);
            StringBuilder sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
            m.appendTail(sb);
            s = sb.toString();
        }
        return s;
    }

    /**
     * Rebuilds out as a rewritten copy of res one folder level deep: non-XML files are copied
     * unchanged, values XML goes through fixValues, and other XML gets @+id references and
     * extracted inline attributes; files lying directly in res are not copied.
     */
    static void fixLibraryRes(Path res, Path out, Map<String, String> macros) throws Exception {
        deleteTree(out);
        List<Path> dirs;
        try (Stream<Path> s = Files.list(res)) { dirs = s.filter(Files::isDirectory).collect(Collectors.toList()); }
        // Shared across all files of this library so inline names from different files stay apart.
        int inline = 0;
        for (Path dir : dirs) {
            String folder = dir.getFileName().toString();
            Matcher v = QUALIFIED_V.matcher(folder);
            // Folders qualified for API 30 and above are dropped whole, so values-v31 disappears
            // while values-v28 is copied.
            if (v.find() && Integer.parseInt(v.group(1)) >= 30) continue;
            List<Path> files;
            try (Stream<Path> s = Files.list(dir)) { files = s.sorted().collect(Collectors.toList()); }
            for (Path f : files) {
                Path dest = out.resolve(folder).resolve(f.getFileName());
                Files.createDirectories(dest.getParent());
                if (!f.toString().endsWith(".xml")) { Files.copy(f, dest); continue; }
                String xml = expandMacros(Files.readString(f), macros);
                if (folder.startsWith("values")) {
                    xml = fixValues(xml);
                } else {
                    // Every "@id/ reference becomes "@+id/, so aapt creates the id in the file
                    // using it even if nothing else declares it.
                    xml = xml.replaceAll("\"@id/", "\"@+id/");
                    if (xml.contains("<aapt:attr")) {
                        xml = extractInlineAttrs(xml, out, folder, f.getFileName().toString().replace(".xml", ""), inline);
                        // Each file with inline attributes reserves a block of 100 numbers, so
                        // files sharing a base name in different folders, such as drawable/x.xml
                        // and drawable-v24/x.xml, get x_inline_0 and x_inline_100 as long as each
                        // holds fewer than 100.
                        inline += 100;
                    }
                }
                Files.writeString(dest, xml);
            }
        }
    }

    static String fixValues(String xml) {
        // Macro definitions are removed because expandMacros has already inlined their bodies.
        xml = MACRO.matcher(xml).replaceAll("");
        // An <id name=...> element becomes the equivalent <item type="id" name=...> form.
        xml = xml.replaceAll("<id\\s+name=", "<item type=\"id\" name=").replaceAll("</id>", "</item>");
        // A dimen whose text ends in % becomes a fraction item: <dimen name="w">50%</dimen>
        // becomes <item type="dimen" format="fraction" name="w">50%</item>.
        xml = xml.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>([^<]*%)</dimen>",
                "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
        // Each declare-styleable keeps its opening and closing tags while only its body is
        // rewritten by fixStyleable.
        Matcher m = Pattern.compile("(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL).matcher(xml);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + fixStyleable(m.group(2)) + m.group(3)));
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Within one styleable body, keeps only the first attr of each name and reduces android: attrs
     * to a bare reference, so <attr name="android:textColor" format="color"/> becomes <attr
     * name="android:textColor"/>; other attrs, enum or flag bodies included, stay as written.
     */
    static String fixStyleable(String body) {
        // Matches either a self-closing attr or one with a body up to its first </attr>.
        Pattern attr = Pattern.compile("<attr\\b([^>]*?)(/>|>.*?</attr>)", Pattern.DOTALL);
        Pattern attrName = Pattern.compile("name=\"([^\"]+)\"");
        Matcher m = attr.matcher(body);
        Set<String> seen = new HashSet<>();
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            Matcher n = attrName.matcher(m.group(1));
            n.find();
            String name = n.group(1), rep;
            // A name already seen in this styleable drops the whole element.
            if (!seen.add(name)) rep = "";
            else if (name.startsWith("android:")) rep = "<attr name=\"" + name + "\"/>";
            else rep = m.group();
            m.appendReplacement(sb, Matcher.quoteReplacement(rep));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Moves each inline {@code <aapt:attr name="android:x">} child into a drawable file of its own. */
    static String extractInlineAttrs(String xml, Path out, String folder, String base, int counter) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness lets aapt:attr elements be found by their namespace URI whatever
        // prefix the file uses.
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        String aaptNs = "http://schemas.android.com/aapt";
        NodeList list;
        // The list is fetched again after every removal and the last match is taken: a nested
        // aapt:attr follows its enclosing one in document order, so inner ones are extracted first
        // and the outer copy already refers to them.
        while ((list = doc.getElementsByTagNameNS(aaptNs, "attr")).getLength() > 0) {
            Element attr = (Element) list.item(list.getLength() - 1);
            Element child = null;
            // Only the first element child is extracted; text and comment nodes are passed over.
            for (Node n = attr.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) { child = (Element) n; break; }
            }
            Element parent = (Element) attr.getParentNode();
            String name = attr.getAttribute("name");
            // counter++ numbers the attrs of one file in turn: with base ic_x and counter 0, the
            // names are ic_x_inline_0, ic_x_inline_1 and so on.
            String resName = base + "_inline_" + (counter++);
            Document sub = f.newDocumentBuilder().newDocument();
            Element copy = (Element) sub.importNode(child, true);
            // The extracted root declares the android namespace itself, since it no longer sits
            // under the root that declared it.
            copy.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:android", "http://schemas.android.com/apk/res/android");
            sub.appendChild(copy);
            Path dest = out.resolve("drawable").resolve(resName + ".xml");
            Files.createDirectories(dest.getParent());
            Files.writeString(dest, serialize(sub));
            parent.removeChild(attr);
            // Only the part after the colon is kept, so name="android:drawable" sets
            // android:drawable="@drawable/ic_x_inline_0" on the parent.
            String local = name.substring(name.indexOf(':') + 1);
            parent.setAttributeNS("http://schemas.android.com/apk/res/android", "android:" + local, "@drawable/" + resName);
        }
        return serialize(doc);
    }

    static String serialize(Document doc) throws Exception {
        StringWriter w = new StringWriter();
        // The default Transformer copies the document unchanged into text, XML declaration
        // included.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(w));
        return w.toString();
    }

    // ---- keeping R.java's ids ----

    static final Pattern VALUE_DEF = Pattern.compile(
            "<(string-array|integer-array|string|color|dimen|style|array|bool|integer|plurals|attr|item)\\b([^>]*)>");

    /** Writes public.xml pinning every resource that exists to R.java's id, and declares R.java's ids. */
    static void writePublicXml(Path appRes, List<Path> libRes, Path out) throws IOException {
        // Maps each type to its names with dots turned into underscores, each pointing back to the
        // name as written in the resources.
        Map<String, Map<String, String>> existing = new HashMap<>();
        List<Path> all = new ArrayList<>(libRes);
        // The app's res is scanned first; since put keeps the first spelling per key, an app
        // resource wins over a library one mapping to the same field.
        all.add(0, appRes);
        for (Path res : all) collectNames(res, existing);

        // R.java is read line by line: a "class X" line sets the current type, the outer class R
        // line excepted, and an "int name = number;" line gives a decimal id, e.g. 2130771968 for
        // 0x7f010000.
        String r = Files.readString(project.resolve("src/main/java/com/bravomex/snbattlezone/R.java"));
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        String type = null;
        for (String line : r.split("\n")) {
            Matcher c = Pattern.compile("class (\\w+)").matcher(line);
            if (c.find() && !line.contains("class R ")) { type = c.group(1); continue; }
            Matcher e = Pattern.compile("int (\\w+) = (-?\\d+);").matcher(line);
            if (!e.find()) continue;
            int id = Integer.parseInt(e.group(2));
            // anim ids are moved to type 0x04 so aapt builds them there, and swapTypeIds moves
            // them back later: 2130771968 (0x7f010000) is pinned as 0x7f040000.
            if (type.equals("anim")) id = swapId(id);
            // Ids are pinned under the R field name itself; other types only when a resource with
            // that underscored name exists, under its written name, so R.style.Theme_App is pinned
            // as Theme.App and fields without a resource are left out.
            String real = type.equals("id") ? e.group(1) : existing.getOrDefault(type, Map.of()).get(e.group(1));
            if (real == null) continue;
            // Every id from R.java is also declared in ids.xml, so each pinned id has a resource
            // even when no layout creates it.
            if (type.equals("id")) ids.append("  <item type=\"id\" name=\"").append(real).append("\"/>\n");
            pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, real, id));
        }
        // aapt 1 requires attr to be type 0x01: pin one library attr there.
        String firstAttr = new TreeSet<>(existing.get("attr").values()).first();
        pub.append(String.format("  <public type=\"attr\" name=\"%s\" id=\"0x7f010000\"/>%n", firstAttr));
        Path values = out.resolve("values");
        // out is recreated from scratch, so the pinned folder never holds files from an earlier
        // run.
        deleteTree(out);
        Files.createDirectories(values);
        Files.writeString(values.resolve("public.xml"), pub + "</resources>\n");
        Files.writeString(values.resolve("ids.xml"), ids + "</resources>\n");
    }

    static void collectNames(Path res, Map<String, Map<String, String>> names) throws IOException {
        if (!Files.isDirectory(res)) return;
        try (Stream<Path> s = Files.walk(res)) {
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                String folder = p.getParent().getFileName().toString();
                // The type is the folder name before its first qualifier, drawable-hdpi giving
                // drawable, and a file's name runs to its first dot, so btn.9.png gives btn.
                String type = folder.split("-")[0];
                if (!type.equals("values")) {
                    String file = p.getFileName().toString();
                    put(names, type, file.substring(0, file.indexOf('.')));
                    continue;
                }
                // Styleable blocks are cut out first, so attrs declared inside declare-styleable
                // are not collected as attr names.
                String xml = Files.readString(p).replaceAll("(?s)<declare-styleable.*?</declare-styleable>", "");
                // string-array precedes string in the pattern because \b also matches before the
                // hyphen; an item takes its type from type="...", and every *-array kind is filed
                // under array.
                Matcher m = VALUE_DEF.matcher(xml);
                while (m.find()) {
                    Matcher name = Pattern.compile("name=\"([^\"]+)\"").matcher(m.group(2));
                    if (!name.find()) continue;
                    String t = m.group(1);
                    if (t.equals("item")) {
                        Matcher it = Pattern.compile("type=\"(\\w+)\"").matcher(m.group(2));
                        if (!it.find()) continue;
                        t = it.group(1);
                    }
                    if (t.endsWith("-array")) t = "array";
                    // Names with the android: prefix are skipped.
                    if (!name.group(1).startsWith("android:")) put(names, t, name.group(1));
                }
            }
        }
    }

    static void put(Map<String, Map<String, String>> names, String type, String name) {
        // The key is the R field spelling, dots replaced by underscores; putIfAbsent keeps the
        // first spelling, so if Theme.App and Theme_App both appear, whichever is scanned first is
        // kept.
        names.computeIfAbsent(type, k -> new HashMap<>()).putIfAbsent(name.replace('.', '_'), name);
    }

    /** A tiny package "android" declaring framework attrs newer than framework-res.apk, for a second -I. */
    static Path buildFrameworkExtra() throws IOException, InterruptedException {
        // Builds a package named android holding only the attrs of NEWER_FRAMEWORK_ATTRS, so aapt
        // resolves android:lStar although framework-res.apk lacks it.
        Path dir = work.resolve("framework-extra");
        deleteTree(dir);
        Files.createDirectories(dir.resolve("res/values"));
        StringBuilder xml = new StringBuilder("<resources>\n");
        // Each entry becomes a float attr plus a public pin to its given id, so lStar is declared
        // at 0x01010647.
        NEWER_FRAMEWORK_ATTRS.forEach((n, id) -> xml.append("  <attr name=\"").append(n).append("\" format=\"float\"/>\n")
                .append("  <public type=\"attr\" name=\"").append(n).append("\" id=\"").append(id).append("\"/>\n"));
        Files.writeString(dir.resolve("res/values/attrs.xml"), xml + "</resources>\n");
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Path apk = dir.resolve("framework-extra.apk");
        // -x lets aapt build non-application ids such as 0x0101....; no -J is passed because only
        // the APK is needed, as the main run's second -I.
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        return apk;
    }

    // ---- swapping anim and attr type ids in the compiled resources ----

    static int swapId(int v) {
        // Only app ids (top byte 0x7f) change, and only their type byte: 0x7f010003 becomes
        // 0x7f040003 and back, while 0x7f020005 and 0x01010647 stay as they are; applying it twice
        // gives the original id.
        if ((v >>> 24) != 0x7f) return v;
        int t = (v >> 16) & 0xff;
        if (t == ANIM_TYPE) return (v & 0xff00ffff) | (ANIM_BUILD_TYPE << 16);
        if (t == ANIM_BUILD_TYPE) return (v & 0xff00ffff) | (ANIM_TYPE << 16);
        return v;
    }

    static String swapHexIds(String java) {
        // Only lowercase eight-digit 0x7f literals match; each is parsed through long and
        // rewritten with %08x, so "0x7f040002" becomes "0x7f010002".
        Matcher m = Pattern.compile("0x7f([0-9a-f]{2})([0-9a-f]{4})").matcher(java);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, String.format("0x%08x", swapId((int) Long.parseLong(m.group().substring(2), 16))));
        m.appendTail(sb);
        return sb.toString();
    }

    static boolean isRef(int dataType) {
        // The four dataType codes that swapValue treats as references or attributes; strings,
        // integers and other values are not ids and stay untouched.
        return dataType == 0x01 || dataType == 0x02 || dataType == 0x07 || dataType == 0x08;
    }

    /** Swaps the value of a Res_value at off if it is a reference or attribute. */
    static void swapValue(ByteBuffer b, int off) {
        // dataType is the byte at offset 3 of the 8-byte Res_value and its data is the int at
        // offset 4.
        if (isRef(b.get(off + 3) & 0xff)) b.putInt(off + 4, swapId(b.getInt(off + 4)));
    }

    static void swapTypeIds(Path apk) throws IOException {
        // Every entry is read into memory before the same file is reopened for writing, because
        // opening the output stream truncates it; LinkedHashMap keeps the original entry order.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        Map<String, Integer> methods = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(apk))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.put(e.getName(), in.readAllBytes());
                methods.put(e.getName(), e.getMethod());
            }
        }
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(apk))) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                byte[] data = e.getValue();
                ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                if (e.getKey().equals("resources.arsc")) swapTable(b);
                else if (e.getKey().endsWith(".xml") && data.length > 8 && b.getShort(0) == 0x0003) swapXml(b);
                ZipEntry z = new ZipEntry(e.getKey());
                // ZipOutputStream needs a STORED entry's size and CRC before putNextEntry; other
                // entries are written with its default deflate method, which fills these in
                // itself.
                if (methods.get(e.getKey()) == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    z.setMethod(ZipEntry.STORED);
                    z.setSize(data.length);
                    z.setCrc(crc.getValue());
                }
                out.putNextEntry(z);
                out.write(data);
                out.closeEntry();
            }
        }
    }

    static void swapTable(ByteBuffer b) {
        // Walks the top-level chunks after the table header, whose size is the short at offset 2,
        // advancing by each chunk's size and handing package chunks (0x0200) to swapPackage.
        int pos = b.getShort(2) & 0xffff;
        while (pos < b.limit()) {
            int type = b.getShort(pos) & 0xffff, size = b.getInt(pos + 4);
            if (type == 0x0200) swapPackage(b, pos);
            pos += size;
        }
    }

    static void swapPackage(ByteBuffer b, int pkg) {
        int header = b.getShort(pkg + 2) & 0xffff, size = b.getInt(pkg + 4);
        // type names: string index (type id - 1); swap the two offsets
        int pool = pkg + b.getInt(pkg + 268);
        int offsets = pool + (b.getShort(pool + 2) & 0xffff);
        // Type names sit at string index id-1, so index 0 names type 0x01 and index 3 names 0x04;
        // swapping their offsets swaps which name each type shows.
        int a = offsets + 4 * (ANIM_TYPE - 1), c = offsets + 4 * (ANIM_BUILD_TYPE - 1);
        int tmp = b.getInt(a);
        b.putInt(a, b.getInt(c));
        b.putInt(c, tmp);
        for (int pos = pkg + header; pos < pkg + size; ) {
            int type = b.getShort(pos) & 0xffff, chunk = b.getInt(pos + 4);
            // Type spec (0x0202) and type (0x0201) chunks both carry the type id in byte 8, which
            // is flipped between 0x01 and 0x04 like swapId does.
            if (type == 0x0202 || type == 0x0201) {
                int id = b.get(pos + 8) & 0xff;
                if (id == ANIM_TYPE) b.put(pos + 8, (byte) ANIM_BUILD_TYPE);
                else if (id == ANIM_BUILD_TYPE) b.put(pos + 8, (byte) ANIM_TYPE);
            }
            // Only type chunks hold entries whose values can contain ids.
            if (type == 0x0201) swapTypeChunk(b, pos);
            pos += chunk;
        }
    }

    static void swapTypeChunk(ByteBuffer b, int chunk) {
        int header = b.getShort(chunk + 2) & 0xffff;
        // entryCount is at 12 and entriesStart at 16; the offset array follows the header, and an
        // offset of -1 marks a missing entry.
        int count = b.getInt(chunk + 12), entriesStart = b.getInt(chunk + 16);
        for (int i = 0; i < count; i++) {
            int off = b.getInt(chunk + header + 4 * i);
            if (off == -1) continue;
            int entry = chunk + entriesStart + off;
            int entrySize = b.getShort(entry) & 0xffff, flags = b.getShort(entry + 2) & 0xffff;
            // Without the complex flag 0x0001 an entry is a single Res_value right after its
            // header; with it, the parent id at +8 and each 12-byte map's attr id are swapped too,
            // besides the Res_value following that attr id.
            if ((flags & 0x0001) == 0) {
                swapValue(b, entry + entrySize);
                continue;
            }
            b.putInt(entry + 8, swapId(b.getInt(entry + 8)));
            int maps = b.getInt(entry + 12);
            for (int m = 0, p = entry + entrySize; m < maps; m++, p += 12) {
                b.putInt(p, swapId(b.getInt(p)));
                swapValue(b, p + 4);
            }
        }
    }

    static void swapXml(ByteBuffer b) {
        for (int pos = b.getShort(2) & 0xffff; pos < b.limit(); ) {
            int type = b.getShort(pos) & 0xffff, header = b.getShort(pos + 2) & 0xffff, size = b.getInt(pos + 4);
            // The resource map is a plain array of attribute ids, four bytes each, so every one
            // goes through swapId.
            if (type == 0x0180) {
                for (int p = pos + header; p < pos + size; p += 4) b.putInt(p, swapId(b.getInt(p)));
            } else if (type == 0x0102) {
                int ext = pos + header;
                // A start element's extension keeps attributeStart at +8, attributeSize at +10 and
                // attributeCount at +12; each attribute's Res_value lies 12 bytes in, after
                // namespace, name and raw value.
                int start = b.getShort(ext + 8) & 0xffff, attrSize = b.getShort(ext + 10) & 0xffff;
                int count = b.getShort(ext + 12) & 0xffff;
                for (int i = 0; i < count; i++) swapValue(b, ext + start + i * attrSize + 12);
            } else if (type == 0x0104) {
                // A CDATA chunk's typed value follows its 4-byte data reference.
                swapValue(b, pos + header + 4);
            }
            pos += size;
        }
    }

    // ---- helpers ----

    static void run(List<String> cmd) throws IOException, InterruptedException {
        // Output goes to the build's own console; a non-zero exit fails the build naming only the
        // first two words, e.g. "failed: aapt package".
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("failed: " + String.join(" ", cmd.subList(0, 2)));
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order puts deeper paths before their parents, so each folder is empty when
            // deleted; a missing path is a no-op.
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }
}
