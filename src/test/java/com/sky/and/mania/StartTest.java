package com.sky.and.mania;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sky.and.mania.acts.join.JoinSelect;
import com.sky.and.mania.app053.Mania;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command runs this: the app starts from its manifest on a new device and
 * reaches its first screen, whose class and text are printed and whose picture is saved as
 * target/screen.png.
 */
public class StartTest extends AppTest {

	@Test
	public void newDeviceReachesJoinSelect() throws Exception {
		launch();
		assertSame(app, Mania.getApplication());
		Activity first = next(JoinSelect.class);
		View root = first.getWindow().getDecorView();
		System.out.println("Screen: " + first.getClass().getName() + "\n" + visibleText(root));
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertTrue(png.length() > 0);
	}
}
