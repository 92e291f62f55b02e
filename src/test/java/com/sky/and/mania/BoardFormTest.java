/*
 * Drives the post editor end to end and checks what the replacement server stores and what Board
 * and BoardView then show. Each test signs up first and opens BoardForm. It then waits until the
 * form's YouTube list holds at least four videos and adds pictures through the gallery and camera
 * helpers, videos by title and a Drive link. It saves with the header's right button and waits for
 * the form to finish. Server lookups find the post by its CNT, so every text is made unique.
 */
package com.sky.and.mania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.board.Board;
import com.sky.and.mania.acts.board.BoardForm;
import com.sky.and.mania.acts.board.BoardOneMda;
import com.sky.and.mania.acts.board.BoardView;

import maniam.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;

/** Issue 9: writing a post in BoardForm from Board's write button, and editing it from BoardView. */
public class BoardFormTest extends AppTest {

	@Test
	public void writePostFromBoard() throws Exception {
		signUp(uniq("bfw"));
		launch();
		// The controller is kept so Board can be paused while the form is in front and resumed
		// after the save, when the new post must top its list.
		ActivityController<Board> bc = nextController(Board.class);
		Board board = bc.get();
		click(board, R.id.flbutNew);
		bc.pause();
		BoardForm f = next(BoardForm.class);
		ListView yl = f.findViewById(R.id.lstYoutube);
		// The rows tapped below are looked up by title, so the list must be filled first.
		until(() -> yl.getAdapter().getCount() >= 4);

		click(f, R.id.hdrRight);
		// Saving with no content is refused with this toast.
		assertEquals("내용이 작성되지 않았습니다.", lastToast());

		String text = "첫 글 " + uniq("t");
		type(f, R.id.etCnt, text);
		pickGallery(f, R.id.butImg, 0xFF0000);
		pickCamera(f, 0x0000FF);
		pickGallery(f, R.id.butImg, 0x00FF00);
		LinearLayout imgs = f.findViewById(R.id.lstImage);
		assertEquals(3, imgs.getChildCount());
		// The tiles are red, blue and green in that order. Removing the third leaves two pictures,
		// shown as 사진 2개 on the board.
		imgs.getChildAt(2).findViewById(R.id.ivButton).performClick();
		assertEquals(2, imgs.getChildCount());

		click(f, R.id.butMov);
		row(yl, "여행 브이로그").performClick();
		row(yl, "매니아 첫 영상").performClick();
		// Order numbers follow the taps, so the second video picked shows 2.
		assertEquals("2", ((TextView) row(yl, "매니아 첫 영상").findViewById(R.id.tvOrd)).getText().toString());
		assertEquals(View.VISIBLE, row(yl, "연습 영상 (비공개)").findViewById(R.id.ivLock).getVisibility());
		click(f, R.id.butYoutubeOk);
		assertEquals(2, ((ViewGroup) f.findViewById(R.id.lstMov)).getChildCount());

		pickDrive(f, R.id.butLink, uniq("d"), "회의 자료");

		click(f, R.id.cbSuv);
		type(f, R.id.etSuvCnt, "점심 메뉴는?");
		// After one add click there is a third option field, and the loop fills all three.
		click(f, R.id.butAddExm);
		ViewGroup exms = f.findViewById(R.id.lstSuvExm);
		String[] opts = { "김밥", "라면", "국수" };
		for (int i = 0; i < 3; i++) ((EditText) exms.getChildAt(i)).setText(opts[i]);
		click(f, R.id.cbSuvFrd);
		// With friends-only and duplicate voting both checked, the server stores SUV_TAR_CD FRD
		// and SUV_DUP_YN Y, as the last assertion checks.
		click(f, R.id.cbSuvDup);

		click(f, R.id.hdrRight);
		until(f::isFinishing);
		assertEquals("게시글이 저장되었습니다.", lastToast());

		bc.resume();
		View top = topRow(board, 0, text);
		for (String s : new String[] { text, "사진 2개", "동영상 2개", "구글 드라이브 링크 : 1 개", "점심 메뉴는?" }) assertTrue(s, visibleText(top).contains(s));
		click(board, R.id.tabMine);
		// The tab at index 3, shown after tabMine, must list the post too.
		assertTrue(visibleText(topRow(board, 3, text)).contains(text));

		top.findViewById(R.id.layRow).performClick();
		BoardView v = next(BoardView.class);
		// Pictures load after the screen opens, so the test waits for both.
		until(() -> ((ViewGroup) v.findViewById(R.id.lstImage)).getChildCount() == 2);
		assertEquals(text, text(v, R.id.tvCnt));
		assertEquals(2, ((ViewGroup) v.findViewById(R.id.lstMov)).getChildCount());
		assertEquals("회의 자료\n", visibleText(v.findViewById(R.id.lstLink)));
		assertEquals("점심 메뉴는?", text(v, R.id.tvSuvCnt));
		// No one has voted, so each option shows 0표.
		assertEquals("김밥\n0표\n라면\n0표\n국수\n0표\n", visibleText(v.findViewById(R.id.lstSuvExm)));
		SkyDataMap brd = server.store.find("BRD", "CNT", text);
		assertEquals("FRD Y", brd.getAsString("SUV_TAR_CD") + " " + brd.getAsString("SUV_DUP_YN"));
	}

	@Test
	public void mediaOrderKeptAsPicked() throws Exception {
		signUp(uniq("bfo"));
		BoardForm f = (BoardForm) start(new Intent(app, BoardForm.class).putExtra("BRD_KND_CD", "BRD"));
		ListView yl = f.findViewById(R.id.lstYoutube);
		until(() -> yl.getAdapter().getCount() >= 4);
		String text = uniq("ord");
		type(f, R.id.etCnt, text);
		pickGallery(f, R.id.butImg, 0xFF0000);
		pickGallery(f, R.id.butImg, 0x00FF00);
		// The picks are red, green, then the camera's blue. Removing the second tile leaves red
		// then blue, the order the server must keep.
		pickCamera(f, 0x0000FF);
		((ViewGroup) f.findViewById(R.id.lstImage)).getChildAt(1).findViewById(R.id.ivButton).performClick();

		click(f, R.id.butMov);
		for (String t : new String[] { "주말 공연 직캠", "연습 영상 (비공개)", "매니아 첫 영상" }) row(yl, t).performClick();
		click(f, R.id.butYoutubeOk);
		// Dropping the first movie by its tile moves the others up.
		((ViewGroup) f.findViewById(R.id.lstMov)).getChildAt(0).findViewById(R.id.ivButton).performClick();
		click(f, R.id.butMov);
		// After the drop, the two remaining videos are renumbered from 1.
		assertEquals("1", ((TextView) row(yl, "연습 영상 (비공개)").findViewById(R.id.tvOrd)).getText().toString());
		assertEquals("2", ((TextView) row(yl, "매니아 첫 영상").findViewById(R.id.tvOrd)).getText().toString());
		click(f, R.id.butYoutubeOk);

		click(f, R.id.hdrRight);
		until(f::isFinishing);
		SkyDataMap brd = server.store.find("BRD", "CNT", text);
		SkyDataList mdas = call("getOneBoard", map("USR_SEQ", brd.getAsString("USR_SEQ"), "BRD_SEQ", brd.getAsString("BRD_SEQ"))).getAsSkyList("mdas");
		// The four entries are two pictures and then two videos, each kind in picked order. The
		// titles left after the drop map to mnaYtVid004 and mnaYtVid001.
		assertEquals(4, mdas.size());
		assertEquals(0xFFFF0000, color(mdas.get(0)));
		assertEquals(0xFF0000FF, color(mdas.get(1)));
		assertEquals("mnaYtVid004", mdas.get(2).getAsString("MOV_ID"));
		assertEquals("mnaYtVid001", mdas.get(3).getAsString("MOV_ID"));
	}

	@Test
	public void editMyPostFromBoardView() throws Exception {
		SkyDataMap me = signUp(uniq("bfe"));
		// A media sequence is reserved and a picture stored under it, so the post's IMG entry
		// refers to bytes the viewer can load.
		String img = String.valueOf(server.store.nextSeq("MDA"));
		server.store.putFile("brd", img, Store.png(0xFFAA00, 64, 64));
		String text = uniq("edit");
		SkyDataMap link = map("MDA_KND_CD", "LNK", "LNK_ID", "d1", "LNK_TIT", "여행 사진", "LNK_KND_CD", "FOLD", "LNK_URL", "https://drive.google.com/open?id=d1");
		SkyDataMap saved = call("saveBoard", as(me, "BRD_KND_CD", "BRD", "CNT", text, "MDAS", list(map("MDA_KND_CD", "IMG", "MDA_SEQ", img),
				map("MDA_KND_CD", "MOV", "MOV_ID", "mnaYtVid002"), link), "SUV_YN", "Y", "SUV_CNT", "어디로 갈까?", "SUV_TAR_CD", "ALL", "SUV_DUP_YN", "Y",
				"SUV_LST", list(map("CNT", "산"), map("CNT", "바다"))));
		String seq = saved.getAsString("BRD_SEQ");
		SkyDataMap voter = member(uniq("bfv"));
		// The first stored option is 산. Another member's vote gives it 1표, and that vote must
		// survive the edit.
		String exm1 = server.store.findAll("SUV_EXM", "BRD_SEQ", seq).get(0).getAsString("SUV_EXM_SEQ");
		// The vote call must answer ResultCode 1.
		assertEquals(1, call("addSuv", as(voter, "BRD_SEQ", seq, "SUV_EXM_SEQ", exm1)).getAsInt("ResultCode"));

		launch();
		Board board = next(Board.class);
		topRow(board, 0, text).findViewById(R.id.layRow).performClick();
		BoardView v = next(BoardView.class);
		until(() -> ((ViewGroup) v.findViewById(R.id.lstImage)).getChildCount() == 1);
		click(v, R.id.hdrRight);
		pick(R.string.menu_modify);
		// Modify starts BoardForm for a result. The form is built from that same intent, so it
		// opens on this post.
		IntentForResult req = shadowOf(v).getNextStartedActivityForResult();
		BoardForm f = (BoardForm) start(req.intent);
		ListView yl = f.findViewById(R.id.lstYoutube);
		until(() -> yl.getAdapter().getCount() >= 4);

		EditText etCnt = f.findViewById(R.id.etCnt);
		assertEquals(text, etCnt.getText().toString());
		assertEquals(img, ((BoardOneMda) ((ViewGroup) f.findViewById(R.id.lstImage)).getChildAt(0)).getData().getAsString("MDA_SEQ"));
		assertEquals("mnaYtVid002", ((BoardOneMda) ((ViewGroup) f.findViewById(R.id.lstMov)).getChildAt(0)).getData().getAsString("MOV_ID"));
		ViewGroup lnks = f.findViewById(R.id.lstLink), exms = f.findViewById(R.id.lstSuvExm);
		assertEquals("여행 사진\n", visibleText(lnks));
		assertTrue(((CheckBox) f.findViewById(R.id.cbSuv)).isChecked());
		assertEquals("어디로 갈까?\n산\n바다\n", visibleText(f.findViewById(R.id.etSuvCnt)) + visibleText(exms));
		// SUV_TAR_CD ALL leaves the friends box clear, and SUV_DUP_YN Y checks the duplicate box.
		assertTrue(!((CheckBox) f.findViewById(R.id.cbSuvFrd)).isChecked() && ((CheckBox) f.findViewById(R.id.cbSuvDup)).isChecked());
		click(f, R.id.butMov);
		// The post's video, mnaYtVid002, is already marked 1 in the picker.
		assertEquals("1", ((TextView) row(yl, "주말 공연 직캠").findViewById(R.id.tvOrd)).getText().toString());

		String text2 = text + " 수정";
		etCnt.setText(text2);
		// The edit adds mnaYtVid003 as the second video and removes the link. It turns option 2
		// into 강, adds a third option 들, and unchecks the duplicate box, which stores N.
		row(yl, "여행 브이로그").performClick();
		click(f, R.id.butYoutubeOk);
		lnks.getChildAt(0).findViewById(R.id.ivButton).performClick();
		((EditText) exms.getChildAt(1)).setText("강");
		click(f, R.id.butAddExm);
		((EditText) exms.getChildAt(2)).setText("들");
		click(f, R.id.cbSuvDup);
		click(f, R.id.hdrRight);
		until(f::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());

		// BoardView gets the form's result and must reload the post, so the test waits until the
		// new text shows.
		result(v, req.intent, f);
		until(() -> text2.equals(text(v, R.id.tvCnt)));
		assertEquals(1, ((ViewGroup) v.findViewById(R.id.lstImage)).getChildCount());
		ViewGroup vmovs = v.findViewById(R.id.lstMov);
		assertEquals(2, vmovs.getChildCount());
		assertEquals("mnaYtVid003", ((BoardOneMda) vmovs.getChildAt(1)).getData().getAsString("MOV_ID"));
		assertEquals(0, ((ViewGroup) v.findViewById(R.id.lstLink)).getChildCount());
		// The kept option keeps its vote.
		assertEquals("산\n1표\n강\n0표\n들\n0표\n", visibleText(v.findViewById(R.id.lstSuvExm)));
		assertEquals("N", server.store.find("BRD", "BRD_SEQ", seq).getAsString("SUV_DUP_YN"));
	}

	/** The first row of a Board tab once it shows the post with the text. */
	private View topRow(Board board, int tab, String text) {
		// The wait holds until the adapter's first item is this post. The row call lays the list
		// out at 480 by 6000, and that layout is what gives getChildAt(0) a view to return.
		ListView lv = board.getFragmentView(tab).findViewById(R.id.lstMain);
		until(() -> text.equals(item(lv, 0).getAsString("CNT")));
		assertNotNull("no row " + text, row(lv, text));
		return lv.getChildAt(0);
	}

	private void pickCamera(Activity a, int rgb) throws Exception {
		// MediaScanner is registered under the media store authority before the camera menu is
		// used, so calls to that authority reach it.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		click(a, R.id.butImg);
		pick(R.string.menu_camera);
		IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
		// The camera intent names its output Uri. The picture is written there, and the result
		// carries no data.
		Uri out = req.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream os = app.getContentResolver().openOutputStream(out)) {
			os.write(Store.png(rgb, 64, 48));
		}
		shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, null);
	}

	/** The colour in the middle of a stored post picture. */
	private int color(SkyDataMap mda) {
		byte[] b = server.store.file("brd", mda.getAsString("MDA_SEQ"));
		Bitmap bm = BitmapFactory.decodeByteArray(b, 0, b.length);
		// The colour is sampled from the centre pixel.
		int c = bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2);
		// JPEG shifts colours slightly; round each channel.
		return 0xFF000000 | (Math.round(((c >> 16) & 0xFF) / 255f) * 0xFF) << 16 | (Math.round(((c >> 8) & 0xFF) / 255f) * 0xFF) << 8 | Math.round((c & 0xFF) / 255f) * 0xFF;
	}

	/** The device's media store as a file:// camera output needs it (old target SDK): scans it to a content Uri. */
	public static class MediaScanner extends ContentProvider {
		private String path;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// The provider keeps arg as the path for openFile and answers with a fixed content Uri
			// under EXTRA_STREAM. openFile serves that path whatever Uri it gets, so call must
			// come before it.
			path = arg;
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return b;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public boolean onCreate() {
			// Returning true lets the provider load. The remaining operations are stubs that
			// return null or 0.
			return true;
		}

		@Override
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		@Override
		public String getType(Uri u) {
			return null;
		}

		@Override
		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		@Override
		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}
}
