package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** Stand-in for the app's JS side: the record of what reached it, for runs and tests to read. */
public final class JsSide {
  /** One call into a JS module, such as RCTDeviceEventEmitter.emit("PacaTvKeyEvent", {...}). */
  public static final class Call {
    public final String module;
    public final String method;
    public final List<Object> args;

    Call(String module, String method, Object[] args) {
      this.module = module;
      this.method = method;
      this.args = Arrays.asList(args);
    }

    @Override
    public String toString() {
      return module + "." + method + " "
          + args.stream().map(String::valueOf).collect(Collectors.joining(" "));
    }
  }

  private static final List<Call> calls = new CopyOnWriteArrayList<>();

  private JsSide() {}

  static void record(String module, String method, Object... args) {
    calls.add(new Call(module, method, args));
  }

  public static List<Call> calls() {
    return new ArrayList<>(calls);
  }

  public static void clear() {
    calls.clear();
  }
}
