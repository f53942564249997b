package dalneNia.bangladesh.playback;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

/**
 * Test host: string arrays a test gives under resource ids of its own, for track lists that name
 * the test's LocalServer (its port changes each run, so they cannot be app resources).
 */
@Implements(Resources.class)
public class TrackArrays extends ShadowResources {
    static final Map<Integer, String[]> arrays = new HashMap<>();

    @RealObject
    private Resources real;

    @Implementation
    protected String[] getStringArray(int id) {
        String[] array = arrays.get(id);
        return array != null ? array.clone() : reflector(ResourcesReflector.class, real).getStringArray(id);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        String[] getStringArray(int id);
    }
}
