// Stand-in for the panel's device-bus SDK (a device, not to be had here): an XML document whose
// elements are set by path, e.g. setInt("/params/speed", 3) gives <params><speed>3</speed></params>.
package cn.ss.yxxishanyuan.view.v700;

import java.util.LinkedHashMap;
import java.util.Map;

public class dxml {
    private final Map<String, Object> root = new LinkedHashMap<>();

    public void setInt(String path, int value) {
        setText(path, String.valueOf(value));
    }

    @SuppressWarnings("unchecked")
    public void setText(String path, String value) {
        Map<String, Object> node = root;
        String[] names = path.replaceFirst("^/", "").split("/");
        for (int i = 0; i < names.length - 1; i++) {
            Object child = node.get(names[i]);
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                node.put(names[i], child);
            }
            node = (Map<String, Object>) child;
        }
        node.put(names[names.length - 1], value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        append(sb, root);
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static void append(StringBuilder sb, Map<String, Object> node) {
        for (Map.Entry<String, Object> e : node.entrySet()) {
            sb.append('<').append(e.getKey()).append('>');
            if (e.getValue() instanceof Map) {
                append(sb, (Map<String, Object>) e.getValue());
            } else {
                sb.append(String.valueOf(e.getValue()).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
            }
            sb.append("</").append(e.getKey()).append('>');
        }
    }
}
