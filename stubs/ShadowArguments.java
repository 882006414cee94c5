// Stand-in for React Native's JNI-backed maps: a Robolectric shadow of Arguments.createMap()/createArray()
// that hands out JavaOnlyMap/JavaOnlyArray, since WritableNativeMap needs native code the JVM can't load.
package stubs;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Arguments.createMap()/createArray() return WritableNative* (JNI); hand out Java-only ones instead. */
@Implements(value = Arguments.class, isInAndroidSdk = false)
public class ShadowArguments {
  @Implementation
  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  @Implementation
  public static WritableArray createArray() {
    return new JavaOnlyArray();
  }
}
