package live.ablo.models;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** A push message's data payload; Serializable so it travels as an Intent extra. */
public class RemoteMessage implements Serializable {
    private final HashMap<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = new HashMap<>(data);
    }

    public Map<String, String> getData() {
        return data;
    }
}
