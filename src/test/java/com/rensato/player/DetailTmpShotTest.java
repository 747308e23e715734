package com.rensato.player;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;

import com.rensato.player.host.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailTmpShotTest {
	@Test
	public void shot() throws Exception {
		StandInServer.start();
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		Gallery banner = (Gallery) home.findViewById(R.id.gallery_home);
		for (int i = 0; i < 100 && banner.getAdapter().getCount() == 0; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
		banner.performItemClick(null, 402, 402);
		DetailShowActivity detail = Robolectric.buildActivity(DetailShowActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		ListView episodes = (ListView) detail.findViewById(R.id.lv_detail);
		for (int i = 0; i < 60; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
		DataProviderManager.getInstance();
		episodes.getAdapter().getView(0, null, episodes).findViewById(R.id.btn_detail_download).performClick();
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		System.out.println("TOAST1 " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < 60; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
		detail.findViewById(R.id.btn_detail_collect).performClick();
		((android.widget.BaseAdapter) episodes.getAdapter()).notifyDataSetChanged();
		shadowOf(Looper.getMainLooper()).idle();
		View v = detail.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		b.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("/tmp/detail-shot.png"));
		android.widget.ImageView iv=(android.widget.ImageView)detail.findViewById(R.id.iv_detail_poster);
		System.out.println("POSTER " + ((com.rensato.player.stream.TopRecommendation)detail.getIntent().getSerializableExtra("detail")).getReImgPath() + " " + iv.getDrawable() + " " + iv.getDrawable().getIntrinsicWidth());
		System.out.println("OFFLINE " + DownloadManager.getInstance().getDownloadList().size() + " " + DataProviderManager.getInstance().getOfflineList().size() + " " + DataProviderManager.getInstance().isDownloaded(2001, 0));
		System.out.println("STATE " + android.os.Environment.getExternalStorageState() + " " + DataProviderManager.getInstance().getCachePath() + " " + new java.io.File(DataProviderManager.getInstance().getCachePath()).list() + " dialog " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
		System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}
}
