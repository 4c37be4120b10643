package text;

/** Joins a prefix and two indexes with a separator: ("audio-", "-", 1, 0) gives "audio-1-0". */
public final class StringConcat {
  private StringConcat() {}

  public static String concat(String prefix, String separator, int first, int second) {
    return prefix + first + separator + second;
  }
}
