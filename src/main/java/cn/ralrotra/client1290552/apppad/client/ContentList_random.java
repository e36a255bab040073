/*
 * Shows a list's items as rectangular tiles packed into pages of a 2 × 5 grid inside the main
 * screen's right pane. onCreate reads the ListInfo and ActionItem extras and posts loadRunnable.
 * That runnable turns each content item into a tile whose size in cells is picked from its text
 * lengths. setMapLayout then packs the tiles into pages kept in list, and the first page is shown.
 * LItems become one-cell tiles that are not placed on pages. Touches reach a GestureDetector, and
 * a horizontal drag in onScroll swaps the page shown in layout.
 */
package cn.ralrotra.client1290552.apppad.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralrotra.client1290552.api.Model;
import cn.ralrotra.client1290552.apppad.action.ActionHandle;
import cn.ralrotra.client1290552.apppad.action.RandomView;
import cn.ralrotra.client1290552.apppad.action.StaticVariable;

import java.util.ArrayList;
import java.util.Random;

public class ContentList_random extends Activity implements GestureDetector.OnGestureListener {
	private GestureDetector detector;

	private Model.ListInfo listInfo;
	private Model.ActionItem actionItem;
	private Activity context;
	private ArrayList<RelativeLayout> list;
	private ArrayList<RandomView> listView;
	/**
	 * Grid of the page being built, 2 rows by 5 columns; each cell is 0 when free, or else the
	 * tileNum of the tile covering it.
	 */
	private int[][] matrix = new int[2][5];
	private Handler handler = new Handler();
	private int width, height;
	/**
	 * When true, setMatrix puts the next tile at a random position instead of the first free one,
	 * then clears this flag.
	 */
	private boolean isNullMatrix = false;
	private RelativeLayout layout = null;
	private Button btBack;
	/**
	 * Cells filled on the page being built; 10 means the page is full.
	 */
	private int matrixCount = 0;
	/**
	 * 1-based number of the tile being placed, counted from the start of listView; reset to 1 for
	 * each page.
	 */
	private int tileNum = 1;
	/**
	 * Index into list of the page now shown in layout.
	 */
	private int pageIndex = 0;
	/**
	 * Last tile made by setRelativeLayout, just before it is added to listView.
	 */
	private RandomView view;
	/**
	 * Whether the drag under way has turned its page already.
	 */
	private boolean turned;

	/**
	 * listView must exist before loadRunnable fills it; list and the views are set up in onCreate.
	 */
	public ContentList_random() {
		listView = new ArrayList<RandomView>();
	}

	// 菜单数据加载
	Runnable loadRunnable = new Runnable() {
		// Runs on the main thread after onCreate returns, because it was posted to the handler
		// there. With content items it builds every page and shows the first; with only LItems it
		// makes tiles but no page. The shared progress dialog is cancelled in every case,
		// including when both lists are empty.
		public void run() {
			if (listInfo.CItems.size() > 0) {
				for (Model.CItem cItem : listInfo.CItems) {
					setView(cItem);
				}
				setMapLayout();
				layout.addView(list.get(0));
			} else if (listInfo.LItems.size() > 0) {
				for (Model.LItem lItem : listInfo.LItems) {
					setView(lItem);
				}
			}
			StaticVariable.getProgress().cancel();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contentlist_random);

		btBack = StaticVariable.back;

		// Tiles fill the main screen's right pane, in which this list is embedded.
		View pane = getParent().findViewById(R.id.main_right);
		// The pane's size is written to StaticVariable, where setView reads it to cap image sizes
		// at half the pane.
		StaticVariable.screenWidth = pane.getWidth();
		StaticVariable.screenHeight = pane.getHeight();

		layout = (RelativeLayout) findViewById(R.id.contentlist_random);

		width = StaticVariable.screenWidth;
		height = StaticVariable.screenHeight;

		listInfo = (Model.ListInfo) getIntent().getSerializableExtra("ListInfo");
		if (listInfo != null)
		{
			StaticVariable.setTitle(listInfo.Title);
		}
		actionItem = (Model.ActionItem) getIntent().getSerializableExtra(
				"ActionItem");

		context = this;
		list = new ArrayList<RelativeLayout>();
		detector = new GestureDetector(this);
		handler.post(loadRunnable);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation: confirming sets RESULT_OK and ends the whole process through
		// System.exit, while cancelling sets RESULT_CANCELED and leaves the list open.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon32x32).setTitle("提示")
					.setMessage("您确认要退出程序？")
					.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setResult(RESULT_OK);
							System.exit(0);
							ContentList_random.this.finish();

						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setResult(RESULT_CANCELED);
						}
					}).show();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}
	@Override
	public boolean onDown(MotionEvent e) {
		// Each new touch resets turned, so the next drag may turn one page again.
		turned = false;
		return false;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}
	@Override
	public void onLongPress(MotionEvent e) {

	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Compares the x of the first down event with the current x. Once a drag is more than
		// 120 px left it shows the next page, and once more than 120 px right the previous page,
		// never beyond either end. One drag turns one page.
		float startX = e1.getX();
		float currentX = e2.getX();

		if (!turned && currentX != 0 && currentX - startX < -120 && pageIndex < list.size() - 1) {
			layout.removeAllViews();
			layout.addView(list.get(++pageIndex));
			turned = true;
		} else if (!turned && currentX - startX > 120 && pageIndex > 0) {
			layout.removeAllViews();
			layout.addView(list.get(--pageIndex));
			turned = true;
		}
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
		// A list of category items only, or an empty one, builds no page.
		if (pageIndex < list.size())
			list.get(pageIndex).requestDisallowInterceptTouchEvent(true);
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Every event is fed to the detector and reported as consumed.
		this.detector.onTouchEvent(event);
		return true;
	}
	/**
	 * Packs listView into pages until it is empty. Tiles are tried in order with setMatrix, and a
	 * page is built once its grid is full or every remaining tile has been tried. A tile that did
	 * not fit is never written to the grid, so it stays in listView and comes first on the next
	 * page. E.g. tiles 1×5, 2×3 and 1×2 fill row 0, fail, and take row 1 columns 0–1. The page
	 * gets the first and third tiles, and the 2×3 tile starts the next page.
	 */
	private void setMapLayout() {

		while (!listView.isEmpty()) {
			// Matrix values are tileNum, so matrix[i][j] - 1 indexes listView. This holds only while
			// listView is unchanged until the page is built.
			setMatrix(listView.get(tileNum - 1).row, listView.get(tileNum - 1).col);

			tileNum++;
			if (matrixCount == 10 || tileNum - 1 == listView.size()) {
			
				ArrayList<RandomView> relayout = new ArrayList<RandomView>();
				RelativeLayout.LayoutParams fprams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.FILL_PARENT);
				// Each page intercepts every touch, so touch events stop at the page instead of
				// reaching its tiles.
				RelativeLayout rl = new RelativeLayout(context) {

					public boolean onInterceptTouchEvent(MotionEvent event) {
						return true;
					}

					public boolean onTouchEvent(MotionEvent event) {
						return super.onTouchEvent(event);
					}

				};
				rl.setLayoutParams(fprams);
				rl.removeAllViews();

				// 按矩阵逐格排布视图，第二行的 id 从 10 开始编号
				int twoRowTileId = 0;
				// id holds the view id of the previous tile in the current row, 0 before the first
				// tile of row 0 and 10 before the first of row 1; RIGHT_OF rules point at it.
				int length = 0, id = 0;

				// Cells are walked by row i and column j; j jumps past a tile's whole width in
				// cells, so each tile is met once per row.
				int i = 0, j = 0;
				while (i < 2) {
					int nextId;
					if (matrix[i][j] != 0) {
						RandomView imageTextLayout = listView
								.get(matrix[i][j] - 1);
						imageTextLayout
								.setBackgroundResource(R.drawable.randomitembg);
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageTextLayout
								.getLayoutParams();

						// In the top row the ids 1, 2, 3 … chain left to right; e.g. tiles 2 and 3
						// columns wide get ids 1 and 2, the second RIGHT_OF 1, while j goes 0 → 2
						// → 5.
						if (i == 0) {
							layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

							length += (imageTextLayout.getWidth());
							if (id == 0) {
								layoutParams
										.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
								nextId = id + 1;
								imageTextLayout.setId(nextId);
							} else {
								nextId = id + 1;
								layoutParams.addRule(
										RelativeLayout.RIGHT_OF, id);
								imageTextLayout.setId(nextId);
							}

							// Remembers the id of a tile spanning both rows, so it can be referred
							// to in the lower row.
							if (listView.get(matrix[i][j] - 1).row == 2) {
								twoRowTileId = nextId;
							}
							j += (listView.get(matrix[i][j] - 1).col);
							rl.addView(imageTextLayout);
						} else if (i == 1) {
							// Lower-row single tiles sit BELOW view 1, the first top tile, and
							// take ids 11, 12 … counting up from the reset id 10.
							if (listView.get(matrix[i][j] - 1).row != 2) {
								layoutParams
										.addRule(RelativeLayout.BELOW, 1);
								if (id == 10) {
									layoutParams
											.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
									nextId = id + 1;
									imageTextLayout.setId(nextId);
								} else {
									nextId = id + 1;
									layoutParams.addRule(
											RelativeLayout.RIGHT_OF, id);
									imageTextLayout.setId(nextId);
								}

								length += imageTextLayout.getWidth();

								j += (listView.get(matrix[i][j] - 1).col);
								rl.addView(imageTextLayout);
							} else {
								// The lower half of a two-row tile adds no view; each of its cells
								// moves j by one and sets the id to twoRowTileId + 10.
								nextId = twoRowTileId + 10;
								j++;
							}
						} else {
							nextId = id;
						}

						// Collected so the tile can be dropped from listView once the page is
						// done.
						relayout.add(imageTextLayout);

					} else {
						// A free cell adds nothing and keeps the previous id.
						j++;
						nextId = id;
					}

					// At the end of a row, the last tile collected is stretched to the right edge,
					// and the id resets to 10 for row 1.
					if (j == 5) {
						relayout.get(relayout.size() - 1).getLayoutParams().width = RelativeLayout.LayoutParams.FILL_PARENT;
						id = 10;
						j = 0;
						i++;
						continue;
					}
					id = nextId;

				}
				list.add(rl);

				// After the page is done, a fresh grid is started and the page's tiles are removed
				// from listView, so tileNum 1 again means the first leftover tile.
				matrix = new int[2][5];
				matrixCount = 0;
				for (RandomView relativeLayout : relayout) {
					listView.remove(relativeLayout);
				}
				relayout.clear();
				tileNum = 1;
			}
		}

	}

	/**
	 * Marks the first block of row × col free cells, scanning rows top to bottom and columns left
	 * to right, so a two-row tile always starts in the top row. For col 3, starts 0–2 are tried.
	 * Returns false and changes nothing if no block fits.
	 */
	private boolean setMatrix(int row, int col) {
		boolean placed = false;
		int cellCount = 0;

		if (!isNullMatrix) {
			for (int i = 0; i < matrix.length - row + 1; i++) {
				for (int j = 0; j < 6 - col; j++) {
					int count = 0;
					for (int k = j; k < j + col; k++) {
						// A cell counts only when it is free in both the tile's top and bottom
						// rows, which for a one-row tile are the same row; any taken cell resets
						// count, so count == col means the whole span is free.
						if (matrix[i][k] == 0 && matrix[i + row - 1][k] == 0) {
							count++;
						} else {
							count = 0;
						}
					}
					if (count == col) {
						// E.g. a 2 × 2 tile on an empty grid takes cells [0][0], [0][1], [1][0]
						// and [1][1], and adds 4 to matrixCount.
						matrixCount += count * row;
						for (int j2 = j; j2 < j + col; j2++) {
							matrix[i][j2] = tileNum;
							matrix[i + row - 1][j2] = tileNum;
						}

						placed = true;
						return placed;

					}

				}
			}

		} else {

			Random ran = new Random();
			// nextInt(3 - row) gives row 0 or 1 for a one-row tile and only 0 for a two-row tile;
			// nextInt(6 - col) keeps the span inside the 5 columns, so a tile 5 columns wide
			// always starts at column 0.
			int i = ran.nextInt(3 - row);
			int j = ran.nextInt(6 - col);

			for (int i2 = i; i2 < i + row; i2++) {
				for (int j2 = j; j2 < j + col; j2++) {
					matrix[i2][j2] = tileNum;
					cellCount++;
				}
			}
			matrixCount += cellCount;

			placed = true;
			isNullMatrix = false;
		}
		return placed;
	}

	private void setRelativeLayout(ImageView iv, TextView title, TextView text,
			Model.ActionItem actionItem) {
		// The shift binds looser than *, so titleWidth is text size × characters / 4 and
		// summaryWidth is text size × characters / 64; both are rough widths tested against
		// fractions of the pane width.
		int titleWidth = (int) title.getTextSize() * title.getText().length() >> 2;
		int summaryWidth = (int) text.getTextSize() * text.getText().length() >> 6;
		// Tall text, where the title size plus six summary text sizes exceeds 70% of the pane
		// height, gives a two-row tile one or two columns wide, chosen by the current widths of
		// the image and summary views.
		if ((int) (title.getTextSize() + 6 * text.getTextSize()) > height * 0.7
				&& summaryWidth <= width * 0.4) {
			if (iv.getWidth() + text.getWidth() <= width * 0.2) {
				view = new RandomView(context, 2, 1, title, iv, text,
						actionItem);
			} else if (iv.getWidth() + text.getWidth() <= width * 0.4) {
				view = new RandomView(context, 2, 2, title, iv, text,
						actionItem);
			}
		} else if (titleWidth <= width * 0.4 && summaryWidth <= width * 0.4) {
			// Otherwise the tile widens with the title. With an 800 px pane, a 20 px title of 30
			// characters gives 150, which passes the 320, 240 and 160 tests but not 80, so the
			// tile is 1 × 2. Failing either 40% test gives the full 1 × 5.
			if (titleWidth <= width * 0.3 && summaryWidth <= width * 0.4) {
				if (titleWidth <= width * 0.2 && summaryWidth <= width * 0.4) {
					if (titleWidth <= width * 0.1 && summaryWidth <= width * 0.4) {
						view = new RandomView(context, 1, 1, title, iv, text,
								actionItem);
					} else {
						view = new RandomView(context, 1, 2, title, iv, text,
								actionItem);
					}
				} else {
					view = new RandomView(context, 1, 3, title, iv, text,
							actionItem);
				}
			} else {
				view = new RandomView(context, 1, 4, title, iv, text,
						actionItem);
			}
		} else {
			view = new RandomView(context, 1, 5, title, iv, text, actionItem);
		}
		listView.add(view);
	}

	/**
	 * Builds image, bold title and summary views for a content item and hands them to
	 * setRelativeLayout for sizing. The image is fetched only for a non-empty ImgUrl and is capped
	 * at half the pane in each direction. The item must have at least one ActionItem, and the
	 * first one becomes the tile's action.
	 */
	private void setView(Model.CItem item) {

		RelativeLayout.LayoutParams fprams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		RelativeLayout.LayoutParams iprams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT);
		RelativeLayout.LayoutParams tprams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		ImageView iv = new ImageView(context);
		TextView text = new TextView(context);
		TextView title = new TextView(context);

		title.setTextColor(getResources().getColor(R.color.contentcolor));
		text.setTextColor(getResources().getColor(R.color.contentcolor));

		if (!item.ImgUrl.equals("")) {
			ActionHandle ah = new ActionHandle();
			ah.setViewImage(context, iv, item.ImgUrl);
		}

		iv.setAdjustViewBounds(true);
		iv.setMaxWidth(StaticVariable.screenWidth / 2);
		iv.setMaxHeight(StaticVariable.screenHeight / 2);

		title.setText(Html.fromHtml(item.Title));
		text.setText(Html.fromHtml(item.Summary));
		title.setLayoutParams(tprams);
		title.getPaint().setFakeBoldText(true);
		text.setLayoutParams(fprams);
		iv.setLayoutParams(iprams);

		setRelativeLayout(iv, title, text, item.ActionItems.get(0));
	}

	/**
	 * Makes a one-cell tile for an LItem, with a text view a fifth of the pane wide and half of it
	 * high to match one grid cell. The item's action type and parameter are written into the
	 * activity's actionItem before it is passed to the tile.
	 */
	private void setView(Model.LItem item) {

		RelativeLayout.LayoutParams lprams = new RelativeLayout.LayoutParams(
				width / 5, height / 2);

		TextView text = new TextView(context);
		text.setText(Html.fromHtml(item.CataName));
		text.setGravity(Gravity.CENTER);
		text.setLayoutParams(lprams);

		actionItem.ActionParam = item.ActionParam;
		actionItem.ActionType = item.ActionType;
		RandomView itemView = new RandomView(context, 1, 1, null, null, text, actionItem);
		listView.add(itemView);

	}

}
