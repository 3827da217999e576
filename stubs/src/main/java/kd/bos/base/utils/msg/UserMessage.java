// Stand-in for the platform's user message texts: reads msg/user_messages.properties (code = text with %s).
package kd.bos.base.utils.msg;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class UserMessage {
    private static final Properties TEXTS = load("msg/user_messages.properties");

    private UserMessage() {
    }

    // The text of the code with the arguments filled in; an unknown code gives the code itself.
    public static String getMessage(String code, Object... args) {
        String text = TEXTS.getProperty(code);
        if (text == null) {
            return code;
        }
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    static Properties load(String resource) {
        Properties p = new Properties();
        try (InputStream in = UserMessage.class.getClassLoader().getResourceAsStream(resource)) {
            if (in != null) {
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p;
    }
}
