package tormevan.android.sketchlens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BrowseTest extends AppTestBase {

	private boolean sameImage(Bitmap shown, int drawable) {
		return shown != null && shown.sameAs(BitmapFactory.decodeResource(activity.getResources(), drawable));
	}

	@Test
	public void firstStartDealsTheIntroCardsAndEndsFirstUse() {
		start();
		BrowseView browse = activity.browseManager.browse;
		List<Integer> intro = new ArrayList<Integer>();
		for (BrowseItem item : browse.stack.children)
			for (int fue : new int[] { R.drawable.fue1, R.drawable.fue2, R.drawable.fue3, R.drawable.fue4 })
				if (item.currentCard != null && sameImage(item.currentCard.bitmap, fue))
					intro.add(fue);
		assertEquals(4, intro.size());
		assertTrue(sameImage(browse.stack.child.currentCard.bitmap, R.drawable.fue1));

		for (int card = 0; card < 4; card++) {
			swipe(browse, 300, 600, 30, 600, 3);
			frames(60);
		}
		assertFalse(MainActivity.pref.getBoolean("first_use", true));
	}
}
