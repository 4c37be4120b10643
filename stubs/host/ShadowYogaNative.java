package host;

import com.facebook.yoga.YogaNative;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Yoga's native layout engine under Robolectric: nodes and configs get distinct
 * non-zero handles so React Native's shadow tree can be built; the layout itself is not computed.
 */
@Implements(YogaNative.class)
public class ShadowYogaNative {
  private static final AtomicLong handles = new AtomicLong();

  @Implementation
  protected static long jni_YGConfigNewJNI() {
    return handles.incrementAndGet();
  }

  @Implementation
  protected static long jni_YGNodeNewJNI() {
    return handles.incrementAndGet();
  }

  @Implementation
  protected static long jni_YGNodeNewWithConfigJNI(long config) {
    return handles.incrementAndGet();
  }
}
