import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/**
 * Writes res/values/public.xml so that aapt gives every resource named in the given R.java files the id
 * those files hold (attrs of their styleable arrays too), gives every other resource an id past them
 * (other types get free type ids), and declares every id.
 * Arguments: output file, then the res dirs (the app's first) and the given R.java files.
 */
public class PublicIds {

    /**
     * Two passes over the arguments: all res dirs are read before any R.java, so every R.java
     * field can be matched to a known resource name.
     */
    public static void main(String[] args) throws IOException {
        Map<String, Map<String, String>> defined = new TreeMap<>(); // type -> field name -> resource name
        Map<String, Integer> pinned = new LinkedHashMap<>();          // "type/name" -> id
        Map<String, Integer> typeIds = new HashMap<>();               // type -> highest given id
        for (int i = 1; i < args.length; i++) {
          if (args[i].endsWith(".java")) continue;
          try (Stream<Path> files = Files.walk(Paths.get(args[i]))) {
            for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // The resource type is the parent dir's name up to its first qualifier:
                // drawable-xhdpi/a.png gives drawable.
                String dir = f.getParent().getFileName().toString().split("-")[0];
                // Only xml files are scanned for names and @+id; any other file still defines one
                // resource through its file name.
                String text = f.toString().endsWith(".xml") ? Files.readString(f) : "";
                if (dir.equals("values")) {
                    Matcher m = Pattern.compile("<(string|color|dimen|style|attr|bool|integer|array|string-array|integer-array|plurals|enum|flag|item)\\b([^>]*)>").matcher(text);
                    while (m.find()) {
                        String name = attr(m.group(2), "name");
                        String type = m.group(1).equals("item") ? attr(m.group(2), "type") : m.group(1);
                        // string-array and integer-array both count as type array.
                        if (type != null && type.endsWith("-array")) type = "array";
                        if (type != null && type.matches("enum|flag")) type = "id"; // aapt v1 makes ids of them
                        // An <attr name="x"/> with no format only refers to an attr defined elsewhere.
                        boolean reference = type != null && type.equals("attr") && m.group(2).endsWith("/")
                                && attr(m.group(2), "format") == null;
                        // Names with the android: prefix are platform resources and get no id
                        // here.
                        if (name != null && type != null && !name.startsWith("android:") && !reference) define(defined, type, name);
                    }
                } else {
                    String name = f.getFileName().toString();
                    // The resource name is the file name up to its first dot: ic_a.9.png gives
                    // ic_a.
                    define(defined, dir, name.substring(0, name.indexOf('.')));
                }
                Matcher ids = Pattern.compile("@\\+id/(\\w+)").matcher(text);
                while (ids.find()) define(defined, "id", ids.group(1));
            }
          }
        }
        // Second pass: the given R.java files, in argument order.
        for (int i = 1; i < args.length; i++) {
            if (!args[i].endsWith(".java")) continue;
            String type = null;
            Map<String, int[]> arrays = new HashMap<>();
            for (String line : Files.readAllLines(Paths.get(args[i]))) {
                Matcher c = Pattern.compile("static final class (\\w+)").matcher(line);
                // Following fields take the type of the last nested class seen; lines before any
                // class are skipped.
                if (c.find()) type = c.group(1);
                Matcher array = Pattern.compile("int\\[\\] (\\w+) = \\{([^}]*)\\}").matcher(line);
                // Arrays are kept per file, so a styleable index only resolves against an array
                // written above it in the same R.java.
                if (array.find()) arrays.put(array.group(1), Arrays.stream(array.group(2).split(","))
                        .map(String::trim).filter(s -> !s.isEmpty()).mapToInt(Integer::decode).toArray());
                // A field may also get its value in the class's static block.
                Matcher v = Pattern.compile("^\\s*(?:public static final int )?(\\w+) = (-?\\d+|0x[0-9a-fA-F]+);").matcher(line);
                if (type == null || !v.find()) continue;
                String field = v.group(1), resType = type;
                int id = Integer.decode(v.group(2));
                if (type.equals("styleable")) {
                    // Foo_bar = index: the attr bar has the id at that index of the array Foo.
                    int cut = field.indexOf('_');
                    int[] ids = cut < 0 ? null : arrays.get(field.substring(0, cut));
                    // Skipped: no underscore, an unknown array, an index past its end, or an id
                    // outside the 0x7f package.
                    if (ids == null || id >= ids.length || ids[id] >>> 24 != 0x7f) continue;
                    resType = "attr";
                    field = field.substring(cut + 1);
                    id = ids[id];
                }
                // Kept even for fields with no known resource, so new ids of that type start past
                // every given one.
                typeIds.merge(resType, id, Math::max);
                String name = defined.getOrDefault(resType, Map.of()).get(field);
                // If several R.java files give one resource, the first file listed wins.
                if (name != null) pinned.putIfAbsent(resType + "/" + name, id);
            }
        }
        // Every other resource goes after the given ones of its type, so none takes a given id.
        int next = 1;
        for (String type : defined.keySet()) {
            // A type no R.java gives takes the next free type id, minus one so its first ++id is
            // entry 0: free type 0x03 gives 0x7f030000 first.
            int id = typeIds.containsKey(type) ? typeIds.get(type) : nextFreeType(typeIds, next++) - 1;
            for (String name : defined.get(type).values()) {
                // Given highest 0x7f010005, the next new name of that type gets 0x7f010006; names
                // go in field-name order.
                if (!pinned.containsKey(type + "/" + name)) pinned.put(type + "/" + name, ++id);
            }
        }
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // aapt v1 cannot forward-reference ids, nor declare one that only a layout's @+id defines.
        defined.get("id").values().forEach(id -> out.append("    <item type=\"id\" name=\"" + id + "\"/>\n"));
        // Given ids come first in R.java order, then new ones by type and field name.
        pinned.forEach((k, id) -> out.append(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n",
                k.substring(0, k.indexOf('/')), k.substring(k.indexOf('/') + 1), id)));
        Files.writeString(Paths.get(args[0]), out.append("</resources>\n"));
    }

    /** The n-th type id from 0x02 up that no given type uses. */
    static int nextFreeType(Map<String, Integer> typeIds, int n) {
        // Starts at 1 so the first candidate is 0x7f020000; type id 0x01 is never handed out.
        int typeId = 1;
        while (n > 0) {
            int candidate = 0x7f000000 | ++typeId << 16;
            // A type id counts as taken if any given id has it, in its package and type bytes.
            if (typeIds.values().stream().noneMatch(id -> (id & 0xffff0000) == candidate)) n--;
        }
        return 0x7f000000 | typeId << 16;
    }

    static void define(Map<String, Map<String, String>> defined, String type, String name) {
        // The key is the name with dots as underscores, as in R field names; the first name seen
        // for a key is kept.
        defined.computeIfAbsent(type, t -> new TreeMap<>()).putIfAbsent(name.replace('.', '_'), name);
    }

    static String attr(String attrs, String key) {
        // Returns the first match; the key text goes into the pattern as it stands.
        Matcher m = Pattern.compile("\\b" + key + "=\"([^\"]*)\"").matcher(attrs);
        return m.find() ? m.group(1) : null;
    }
}
