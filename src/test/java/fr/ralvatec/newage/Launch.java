package fr.ralvatec.newage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.microids.google.darkstone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: launches the app from the launcher intent, as a phone would, prints what the screen
 * shows and saves a screenshot as target/screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void start() throws Exception {
		// The splash that MainActivity starts is what sits on top at launch.
		Activity top = Phone.splash(Phone.launch().get());
		TextView text = top.findViewById(R.id.text1);
		System.out.println("On top: " + top.getClass().getSimpleName() + ", title \"" + top.getTitle()
				+ "\", text \"" + text.getText() + "\"");
		View screen = top.getWindow().getDecorView();
		// The decor view was laid out by setup(), so its size is the screen's; NATIVE graphics
		// mode makes draw() produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The target folder must already exist, because FileOutputStream does not create folders.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
	}
}
