/*
 * Runs under Robolectric and uses reflection over each nested class of AppResourceIds. For every
 * int field it checks that the value equals the same-named field of the built R class and resolves
 * to a resource of that type and name. It then checks that the manifest's theme, icon, banner and
 * label use those resources and that they load.
 */
package live.paca.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppResourceIdsTest {
  @Test
  public void everyIdIsTheBuiltResourceAndTheManifestUsesThem() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Resources resources = context.getResources();
    int checked = 0;
    for (Class<?> type : AppResourceIds.class.getDeclaredClasses()) {
      // Each nested class is matched to the R inner class with the same simple name, e.g.
      // AppResourceIds.style to R$style.
      Class<?> built = Class.forName(R.class.getName() + "$" + type.getSimpleName());
      for (Field field : type.getDeclaredFields()) {
        // Only int fields are compared and counted; fields of any other type are skipped.
        if (field.getType() != int.class) continue;
        int id = field.getInt(null);
        assertEquals(field.getName(), built.getField(field.getName()).getInt(null), id);
        assertEquals(type.getSimpleName() + "/" + field.getName(),
            resources.getResourceTypeName(id) + "/" + resources.getResourceEntryName(id));
        checked++;
      }
    }
    // The total is fixed at 15, so adding or removing an id means changing this count.
    assertEquals(15, checked);

    ApplicationInfo app = context.getApplicationInfo();
    assertEquals(AppResourceIds.style.AppTheme, app.theme);
    assertEquals(AppResourceIds.mipmap.ic_launcher, app.icon);
    assertEquals(AppResourceIds.drawable.tv_banner, app.banner);
    assertEquals("Paca TV", context.getPackageManager().getApplicationLabel(app).toString());
    assertNotNull(resources.getDrawable(app.banner, null));
    assertNotNull(resources.getDrawable(app.icon, null));
    assertEquals(0xFF101820, resources.getColor(AppResourceIds.color.paca_bg, null));
  }
}
