// Stand-in for the server internals adventure sends title packets to, written for this project's tests and runner.
package net.minecraft.network.chat;

/** Keeps the JSON text it was made from. */
public final class Component {
    private final String json;

    private Component(String json) {
        this.json = json;
    }

    public static class Serializer {
        private Serializer() {
        }

        public static Component fromJson(String json) {
            return new Component(json);
        }

        public static String toJson(Component component) {
            return component.json;
        }
    }
}
