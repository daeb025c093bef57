/*
 * Adapts call records to a two-level expandable list: groups come from a caller-supplied cursor,
 * and each group's children come from a SQL query built from a fixed column pattern, the current
 * WHERE filter and an equality test on the grouping column, run through CallRecordsLoader. Record
 * selection lives in three linked structures: the list of selected record ids, a per-group count
 * of selected children keyed by group position, and a record-id-to-group-position map filled
 * whenever a group's children are loaded. The filter, grouping column and sort column are read on
 * every child query, so they must be set before groups are expanded. Every checkbox change updates
 * the selection, redraws the list and notifies the registered listener.
 */
package com.PelvoVia.CallRecorder.Adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.PelvoVia.CallRecorder.DataModel.CRCHelper;
import com.PelvoVia.CallRecorder.Loaders.CallRecordsLoader;
import com.PelvoVia.General.Activity.MainActivity;
import com.PelvoVia.General.Const;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.Interface.IViewHolder;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CallRecordsAdapter extends CursorTreeAdapter {
	private static final String TAG = CallRecordsAdapter.class.getName();

	/**
	 * SQL condition text. getChildrenCursor prefixes it with " and " ahead of the group condition,
	 * and selectAll passes it alone. When empty, child queries filter only on the group value.
	 */
	private String mWhereFilter = ""; // WHERE
	/**
	 * Selected record ids in insertion order. putSelectedId checks indexOf so it adds no
	 * duplicate, and lookups are linear scans.
	 */
	private ArrayList<Integer> mSelectedIds = new ArrayList<Integer>();
	/**
	 * Number of selected children per group position. It drives the "(selected/total)" header text
	 * and the group checkbox state.
	 */
	private HashMap<Integer, Integer> mSelectedGroupCount = new HashMap<Integer, Integer>();
	/**
	 * Maps record id to the position of the group it was loaded under. getChildrenCursor fills it,
	 * so only records of groups whose children have been queried have an entry.
	 */
	private HashMap<Integer, Integer> mId_Group = new HashMap<Integer, Integer>();
	/**
	 * Parses DateTimeRec strings from the database into Date values for both group titles and
	 * child rows.
	 */
	private SimpleDateFormat dtf = new SimpleDateFormat(Const.DateTimeFormatDB);
	private String mColGroup = ""; // поле группировки для отображения
	private String mColSort = ""; // поле сортировки записей

	private OnCallRecordsAdapterListener mListener;
	/**
	 * While true, child rows show a processing text instead of date and size, and their click
	 * listeners are not reassigned in bindChildView.
	 */
	private boolean mBusy = false;
	private LayoutInflater mInflater;
	// массив строк размеров файлов
	private String[] mConstSize;
	/**
	 * Select-from-join prefix ending in "where ", built once in the constructor. getQueryChildren
	 * appends the condition, group-by and order-by.
	 */
	private String mQueryChildrenPattern;
	/**
	 * Alias for the per-record count of joined comment rows. Both the query pattern and
	 * fillChildColumnsIndex use it.
	 */
	private String colNameCountMarks = "CountMarks";

	private MainActivity mActivity;

	// переменные для индексов колонок в Cursor
	private int mChildIndID = -1, mChildIndFileName = -1, mChildIndFilePath = -1, mChildIndNameSubscr = -1,
			mChildIndPhoneSubscr = -1, mChildIndCallType = -1, mChildIndDuration = -1, mChildIndDateTime = -1,
			mChildIndFavorite = -1, mChildIndCountMark = -1, mChildIndFileSize = -1, mChildIndHide = -1,
			mChildIndEdited = -1, mChildIndComment = -1, mGrIndID = -1, mGrDateTime = -1;

	/**
	 * pContext is cast to MainActivity, so this adapter can only be created from that activity.
	 */
	public CallRecordsAdapter(Cursor pCursor, Context pContext) {
		super(pCursor, pContext);

		mActivity = (MainActivity) pContext;
		mInflater = LayoutInflater.from(pContext);
		// Unit labels ordered from bytes to terabytes, handed to Utils.getFileSizeForView when
		// formatting sizes.
		mConstSize = new String[] { pContext.getString(R.string.size_b), pContext.getString(R.string.size_Kb),
				pContext.getString(R.string.size_Mb), pContext.getString(R.string.size_Gb),
				pContext.getString(R.string.size_Tb) };

		// _id and the comment columns are qualified with CALL_RECORDS so they resolve to the
		// record table in the joined query. The count over Fk_id_record gives each record's number
		// of comment rows.
		StringBuilder sbCol = new StringBuilder();
		sbCol.append("CALL_RECORDS").append(".").append("_id").append(",")
				.append("NameFile").append(",").append("PathFile").append(",")
				.append("FileSize").append(",").append("PhoneSubscr").append(",")
				.append("NameSubscr").append(",").append("NameSubscr_SRC")
				.append(",").append("DurationRec").append(",").append("DateTimeRec")
				.append(",").append("CallType").append(",").append("Favorite")
				.append(",").append("Hide").append(",").append("IsEdited").append(",")
				.append("CALL_RECORDS").append(".").append("Comment").append(",")
				.append("CALL_RECORDS").append(".").append("Comment_SRC").append(",")
				.append("count(").append("Fk_id_record").append(") as ")
				.append(colNameCountMarks);

		// The strftime tokens are passed in as format arguments, so String.format does not read
		// them as its own specifiers. The result selects strftime('%Y-%m-%d', DateTimeRec) as
		// value_1. The LEFT OUTER JOIN keeps records that have no comment rows, and their count is
		// 0.
		mQueryChildrenPattern = String.format(
				"Select %s, strftime('%s-%s-%s', %s) as %s from %s LEFT OUTER JOIN %s ON %s = %s where ", sbCol.toString(), "%Y",
				"%m", "%d", "DateTimeRec", "value_1", "CALL_RECORDS",
				"CALL_RECORDS_COMMENTS", "CALL_RECORDS._id",
				"Fk_id_record");
	}

	public void setOnCallRecordsAdapterListener(OnCallRecordsAdapterListener listener) {
		this.mListener = listener;
	}

	/**
	 * Called for a group row. It builds "<filter> and <group column> = "<value>"", runs the query
	 * synchronously through loadInBackground and records each child's group position in mId_Group.
	 */
	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {
		// 1. получаем из курсора данные для фильтра
		Cursor cursor = null;

		// 2. создаём фильтр для дочернего запроса
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(mWhereFilter)) {
			sb.append(mWhereFilter).append(" and ");
		}
		// The group value is read by column name on every call, so mColGroup must name a column of
		// the group cursor.
		String groupValue = groupCursor.getString(groupCursor.getColumnIndex(mColGroup));
		if (groupValue != null) {
			// экранирую кавычки, чтобы значение не ломало запрос
			groupValue = groupValue.replace("\"", "\"\"");
		}
		sb.append(mColGroup).append(" = ").append('\"')
				.append(groupValue).append('\"');

		// If any step throws, the message is logged and whatever cursor exists is returned,
		// possibly null.
		try {
			cursor = new CallRecordsLoader(mActivity, mActivity.getDataHelper(), getQueryChildren(sb.toString(), mColSort),
					null).loadInBackground();
			// при первом заходе в переменные записываются значения индексов
			// полей; при повторных использованиях замедления в их установке
			// нет, но фактически не требуется вызывать метод
			fillChildColumnsIndex(cursor);

			// заполняем для дочерних элементов ссылку на родительскую группу
			while (cursor.moveToNext()) {
				int id = cursor.getInt(mChildIndID);
				mId_Group.put(id, groupCursor.getPosition());
			}
			cursor.moveToFirst();
		} catch (final Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return cursor;
	}

	/**
	 * Returns the view for a group.
	 */
	@Override
	protected View newGroupView(Context pContext, Cursor pCursor, boolean pIsExpanded, ViewGroup pParent) {
		// инициирую лейаут для отображения групп
		View um = mInflater.inflate(R.layout.layout_data_group_list, pParent, false);
		// создаю новый ViewHolder
		ViewHolderGroup vh = new ViewHolderGroup();
		vh.tvListHeader = (TextView) um.findViewById(R.id.lgm_tvListHeader);
		CVRApplication.setTypeFace(vh.tvListHeader);
		vh.cbCheckedGroup = (CheckBox) um.findViewById(R.id.lgm_cbCheckGroup);
		um.setTag(vh);
		return um;
	}

	/**
	 * Bind the data to the group.
	 */
	@Override
	protected void bindGroupView(View view, Context pContext, Cursor pCursor, boolean pIsExpanded) {
		// Group column indices are cached from the first group cursor bound and reset only by
		// clearGroupColumnsIndex.
		ViewHolderGroup holder = (ViewHolderGroup) view.getTag();
		fillGroupColumnsIndex(pCursor);
		// читаю текст для заголовка
		String titleTemp = "";

		// если используется группировка по дате, то значение хранится в DateTimeRec
		if (mColGroup.equals("value_1")) {
			// дополнительно анализирую дату на вчера\сегодня
			StringBuilder sb = new StringBuilder();
			try {
				Date date = dtf.parse(pCursor.getString(mGrDateTime));
				long ld = date.getTime();

				if (DateUtils.isToday(ld)) {
					sb.append(mActivity.getString(R.string.cr_txt_IsToday));
					sb.append(", ");
				} else if (Utils.isYesterDay(ld)) {
					sb.append(mActivity.getString(R.string.cr_txt_IsYesterday));
					sb.append(", ");
				}
				sb.append(DateUtils.formatDateTime(mActivity, ld,
						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY));
				titleTemp = sb.toString();
			} catch (ParseException e) {
				titleTemp = pCursor.getString(pCursor.getColumnIndex(mColGroup));
				e.printStackTrace();
			}
		} else {
			titleTemp = pCursor.getString(pCursor.getColumnIndex(mColGroup));
		}
		// дополнение титульника, сколько выбрано записей
		final int groupPosition = pCursor.getPosition();
		int countChilds = getChildrenCount(groupPosition);
		// Example: with any selection anywhere, 2 of 5 children selected gives "Title (2/5)". With
		// nothing selected, it gives "Title (5)".
		if (getCountSelected() > 0) {
			int countChildChecked = mSelectedGroupCount.containsKey(groupPosition)
					? mSelectedGroupCount.get(groupPosition).intValue() : 0;
			titleTemp = String.format("%s (%s/%s)", titleTemp, countChildChecked, countChilds);
		} else {
			titleTemp = String.format("%s (%s)", titleTemp, countChilds);
		}
		// отображаю значение
		holder.tvListHeader.setText(titleTemp);
		boolean isChekedGroup = false;
		if (mSelectedGroupCount.containsKey(groupPosition)) {
			// The box is checked only for a non-empty group whose counted selections equal its
			// child count.
			isChekedGroup = ((countChilds > 0)
					& (mSelectedGroupCount.get(groupPosition).intValue() == countChilds));
		}
		holder.cbCheckedGroup.setChecked(isChekedGroup);
		// A new listener is attached on each bind, replacing the one from the view's previous
		// group.
		holder.cbCheckedGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v;
				if (cb != null) {
					Cursor cursorChildren = null;
					try {
						// A separate child cursor is queried here and closed in finally, since it
						// is not the one the adapter caches. Each child is then added or removed
						// to match the box's new state.
						cursorChildren = getChildrenCursor(getGroup(groupPosition));
						// Needed because getChildrenCursor leaves the cursor on its first row, and
						// moveToNext would otherwise skip that row.
						cursorChildren.moveToPosition(-1);
						while (cursorChildren.moveToNext()) {
							if (cb.isChecked()) {
								putSelectedId(groupPosition, cursorChildren.getInt(mGrIndID));
							} else {
								removeSelectedId(groupPosition, cursorChildren.getInt(mGrIndID));
							}
						}
					} finally {
						if (cursorChildren != null) {
							cursorChildren.close();
						}
					}
					// false keeps the cached child cursors and only rebinds views, so the header
					// counts and checkboxes refresh.
					CallRecordsAdapter.this.notifyDataSetChanged(false);
					if (mListener != null) {
						mListener.OnCheck(v);
					}
				}
			}
		});
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		return super.getGroupView(groupPosition, isExpanded, convertView, parent);
	}

	/**
	 * Instantiates a new view for a child.
	 */
	@Override
	protected View newChildView(Context pContext, Cursor pCursor, boolean pIsLastChild, ViewGroup pParent) {
		// инициирую лейаут для отображения элементов в группах
		View um = mInflater.inflate(R.layout.layout_cr_item_list, pParent, false);
		// инициирую вьюхи
		ViewHolderChild vh = new ViewHolderChild();
		vh.tvNameSubscr = (TextView) um.findViewById(R.id.iv_tvNameSubscr);
		CVRApplication.setTypeFace(vh.tvNameSubscr);
		vh.tvPhoneSubscr = (TextView) um.findViewById(R.id.iv_tvPhoneSubscr);
		CVRApplication.setTypeFace(vh.tvPhoneSubscr);
		vh.tvDateTime = (TextView) um.findViewById(R.id.iv_tvDateTime);
		CVRApplication.setTypeFace(vh.tvDateTime);
		vh.tvDuration = (TextView) um.findViewById(R.id.iv_tvDuration);
		CVRApplication.setTypeFace(vh.tvDuration);
		vh.ivCallType = (ImageView) um.findViewById(R.id.iv_ivCallType);
		vh.ivFavorite = (ImageView) um.findViewById(R.id.iv_ivFavorite);
		vh.ivMark = (ImageView) um.findViewById(R.id.iv_ivMarks);
		vh.ivPlayStatus = (ImageView) um.findViewById(R.id.iv_ivPlayStatus);
		vh.cbChecked = (CheckBox) um.findViewById(R.id.iv_cbChecked);
		vh.llChecked = (LinearLayout) um.findViewById(R.id.iv_llCheck);
		vh.tvComment = (TextView) um.findViewById(R.id.iv_tvComment);
		CVRApplication.setTypeFace(vh.tvComment);
		vh.tvFileSize = (TextView) um.findViewById(R.id.iv_tvFileSize);
		CVRApplication.setTypeFace(vh.tvFileSize);

		um.setTag(vh);
		return um;
	}

	/**
	 * Returns the view for a child at the specified position within a group.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
		return super.getChildView(groupPosition, childPosition, isLastChild, view, parent);
	}

	/**
	 * Bind the data to a child's view.
	 */
	@Override
	protected void bindChildView(View view, Context pContext, Cursor pCursor, boolean pIsLastChild) {

		// вьюх, который надо заполнить
		final ViewHolderChild vh = (ViewHolderChild) view.getTag();

		// получаем нужные данные для установки
		final int idRecord = pCursor.getInt(mChildIndID);

		String nameSubscrTemp = "";
		nameSubscrTemp = pCursor.getString(mChildIndNameSubscr);

		vh.tvNameSubscr.setText(nameSubscrTemp);
		vh.tvPhoneSubscr.setText(pCursor.getString(mChildIndPhoneSubscr));

		// установка иконки по типу звонка (вх. или исход.)
		final int callType = pCursor.getInt(mChildIndCallType);
		switch (callType) {
		case Const.TypeCall.INC:
			vh.ivCallType.setImageResource(R.drawable.ic_incom_call);
			break;
		case Const.TypeCall.OUT:
			vh.ivCallType.setImageResource(R.drawable.ic_outgon_call);
			break;
		}

		// установка иконки по отметке в избранное
		int isFavorite = pCursor.getInt(mChildIndFavorite);
		switch (isFavorite) {
		case 0:
			vh.ivFavorite.setImageResource(0);
			vh.ivFavorite.setVisibility(View.GONE);
			break;
		case 1:
			vh.ivFavorite.setImageResource(R.drawable.ic_favorit_color_small);
			vh.ivFavorite.setVisibility(View.VISIBLE);
			break;
		}

		// установка иконки по отметке в закладки
		final int countMarks = pCursor.getInt(mChildIndCountMark);
		if (countMarks > 0) {
			vh.ivMark.setImageResource(R.drawable.ic_menu_label_small);
			vh.ivMark.setVisibility(View.VISIBLE);
		} else {
			vh.ivMark.setImageResource(0);
			vh.ivMark.setVisibility(View.GONE);
		}

		// если идентификатор записи в списке выбранных, то ставлю галку
		Boolean isCheck = (mSelectedIds.indexOf(idRecord) == -1) ? false : true;
		vh.cbChecked.setChecked(isCheck);

		String comment = pCursor.getString(mChildIndComment);
		if (comment.equals("")) {
			vh.tvComment.setVisibility(View.GONE);
		} else {
			vh.tvComment.setVisibility(View.VISIBLE);
			vh.tvComment.setText(comment);
		}

		// подсветка выделенной строки для выбранной записи в списке
		if (mActivity.getIdSelectedElementCR() == idRecord) {
			view.setBackgroundResource(R.drawable.cvrdefault_list_selector_select_holo_light);
		} else {
			vh.ivPlayStatus.setImageResource(0);
			vh.ivPlayStatus.setVisibility(View.GONE);

			view.setBackgroundResource(R.drawable.cvrdefault_list_selector_holo_light);
		}

		// длительность записи (конвертация секунд в мм\сс)
		vh.tvDuration.setText(Utils.convertTimeUnixToNormal(pCursor.getInt(mChildIndDuration)));

		// в режиме занятости дату и размер не отображаю
		if (mBusy) {
			vh.tvDateTime.setText(pContext.getString(R.string.txt_Processing));
			vh.tvFileSize.setText(pContext.getString(R.string.txt_Processing));
		} else {
			// FileSize is formatted using the unit labels prepared in the constructor.
			String fileSizeTemp = Utils.getFileSizeForView(mActivity, pCursor.getInt(mChildIndFileSize), mConstSize, true);
			vh.tvFileSize.setText(fileSizeTemp);
			String textDate = "";
			try {
				Date date = dtf.parse(pCursor.getString(mChildIndDateTime));
				long ld = date.getTime();
				// When grouped by date, the header already names the day, so rows show only an
				// abbreviated date and time. Otherwise rows get a today or yesterday prefix plus
				// weekday.
				if (mColGroup.equals("value_1")) {
					// если группировка по дате, то показываю дату и время в сокращённом виде
					textDate = DateUtils.formatDateTime(mActivity, ld,
							DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
				} else {
					StringBuilder sb = new StringBuilder();
					// простое условие: если не сегодня и не вчера, то стандартный
					// вывод
					if (DateUtils.isToday(ld)) {
						sb.append(mActivity.getString(R.string.cr_txt_IsToday));
						sb.append(", ");
					} else if (Utils.isYesterDay(ld)) {
						sb.append(mActivity.getString(R.string.cr_txt_IsYesterday));
						sb.append(", ");
					}
					sb.append(DateUtils.formatDateTime(mActivity, ld,
							DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY
									| DateUtils.FORMAT_SHOW_TIME));
					textDate = sb.toString();
				}
				vh.tvDateTime.setText(textDate);
			} catch (ParseException e) {
				// On a parse failure, the row shows the grouping column's value from the child
				// cursor instead.
				vh.tvDateTime.setText(pCursor.getString(pCursor.getColumnIndex(mColGroup)));
				e.printStackTrace();
			}

			// Tapping the check area toggles the box in code and then updates the selection. The
			// group position comes from mId_Group, which was filled when this group's children
			// were loaded.
			vh.llChecked.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v.findViewById(R.id.iv_cbChecked);
					if (cb != null) {
						cb.setChecked(!cb.isChecked());
					}
					if (cb.isChecked()) {
						putSelectedId(mId_Group.get(idRecord), idRecord);
					} else {
						removeSelectedId(mId_Group.get(idRecord), idRecord);
					}
					CallRecordsAdapter.this.notifyDataSetChanged(false);
					if (mListener != null) {
						mListener.OnCheck(v);
					}
				}
			});

			// A direct tap on the checkbox has already toggled it, so only the selection and the
			// listener are updated here.
			vh.cbChecked.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					if (cb != null) {
						if (cb.isChecked()) {
							putSelectedId(mId_Group.get(idRecord), idRecord);
						} else {
							removeSelectedId(mId_Group.get(idRecord), idRecord);
						}
						CallRecordsAdapter.this.notifyDataSetChanged(false);
						if (mListener != null) {
							mListener.OnCheck(v);
						}
					}
				}
			});
		}
	}

	@Override
	public void notifyDataSetChanged(boolean releaseCursors) {
		// Releasing cursors means group cursors may change, so cached group indices are dropped
		// and re-read on the next bind. Child indices are kept.
		if (releaseCursors) {
			clearGroupColumnsIndex();
		}
		super.notifyDataSetChanged(releaseCursors);
	}

	@Override
	public void notifyDataSetInvalidated() {
		// Invalidation likewise forces group column indices to be looked up again.
		clearGroupColumnsIndex();
		super.notifyDataSetInvalidated();
	}

	// получение первого идентификатора
	public int getIdFirstSelected() {
		// Returns the earliest selected id still in the list, or 0 when nothing is selected.
		return mSelectedIds.size() > 0 ? mSelectedIds.get(0).intValue() : 0;
	}

	// получение первого элемента в списке
	public int getIdFirst() {
		// Returns -1 when there are no groups or the first group is empty. Otherwise it returns
		// the child id of the first child of the first group.
		if ((getGroupCount() > 0) && (getChildrenCount(0) > 0)) {
			return (int) getChildId(0, 0);
		} else {
			return -1;
		}
	}

	public int getCountSelected() {
		return mSelectedIds.size();
	}

	public ArrayList<Integer> getSelectedListId() {
		// Returns the adapter's own list, so changes made by the caller alter the selection
		// directly.
		return mSelectedIds;
	}

	// добавление значений в массив выбранных записей
	public void addSelectedListId(ArrayList<Integer> selectedListId) {
		// Appends the ids to mSelectedIds and rebinds the views with cached cursors kept.
		mSelectedIds.addAll(selectedListId);
		notifyDataSetChanged(false);
	}

	// если были выбраны пункты, то очищаю массив выбранных записей
	public void clearSelectedList(Boolean notifyDataSetChanged) {
		// Both selection structures are cleared together so the group counts stay consistent with
		// the id list.
		mSelectedIds.clear();
		mSelectedGroupCount.clear();
		if (notifyDataSetChanged) {
			notifyDataSetChanged(false);
		}
	}

	// если были выбранные элементы в списке и они исчезли (например, удалили),
	// то очищаю список от удалённых записей
	public void checkSelectedList() {
		// Queries the database for the selected ids that still exist, then rebuilds the selection
		// from that result. Group positions are taken from mId_Group.
		Cursor cursor = null;
		try {
			// получаю исходный курсор, но только с существующими id
			cursor = mActivity.getDataHelper().CallRecords().getOfIds(getSelectedListId());
			// очищаю список выбранных записей
			clearSelectedList(false);
			while (cursor.moveToNext()) {
				// вслед за очисткой устанавливаю существующие записи
				putSelectedId(mId_Group.get(CRCHelper.getId(cursor)), CRCHelper.getId(cursor));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	// выделяет все записи
	public void selectAll(Boolean notifyDataSetChanged) {
		Cursor cursor = null;
		try {
			// получаю все записи по текущему фильтру
			cursor = mActivity.getDataHelper().CallRecords().getData(mWhereFilter, null);
			// очищаю список выбранных записей
			clearSelectedList(false);
			while (cursor.moveToNext()) {
				// вслед за очисткой устанавливаю существующие записи
				putSelectedId(mId_Group.get(CRCHelper.getId(cursor)), CRCHelper.getId(cursor));
			}
			if (notifyDataSetChanged) {
				notifyDataSetChanged(false);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public void setBusy(boolean isBusy) {
		mBusy = isBusy;
	}

	/**
	 * Установка нового условия для запроса
	 */
	public void setWhereFilter(String filter) {
		mWhereFilter = filter;
	}

	// условие для запроса
	public String getWhereFilter() {
		return mWhereFilter;
	}

	// поле для группировки
	public void setColGroup(String column) {
		mColGroup = column;
	}

	// поле для сортировки внутри сгруппированных запросов
	public void setColSort(String column) {
		mColSort = column;
	}

	private void putSelectedId(int id_group, int id_record) {
		// Duplicates are ignored. The group count starts at 1 or grows by one. Example: selecting
		// ids 7 and 9 in group 0 gives a count of 2 for group 0.
		if (mSelectedIds.indexOf(id_record) <= -1) {
			mSelectedIds.add(id_record);
			// новое значение локально
			int countLocalValue = mSelectedGroupCount.containsKey(id_group)
					? (mSelectedGroupCount.get(id_group).intValue() + 1) : 1;
			mSelectedGroupCount.put(id_group, countLocalValue);
		}
	}

	private void removeSelectedId(int id_group, int id_record) {
		// The group count is lowered only if the id was selected. Integer.valueOf makes remove
		// match by value rather than treating the id as a list index.
		if (mSelectedIds.indexOf(id_record) > -1) {
			mSelectedGroupCount.put(id_group,
					mSelectedGroupCount.containsKey(id_group) ? mSelectedGroupCount.get(id_group).intValue() - 1 : 0);
		}
		mSelectedIds.remove(Integer.valueOf(id_record));
	}

	/**
	 * Получение запроса для детей
	 * 
	 * @param pWhereSeq
	 *            условие для поля группировки
	 * @return сам запрос для работы
	 */
	private String getQueryChildren(String pWhereSeq, String pColSort) {
		// Example result: "<pattern> <filter> and value_1 = "x" group by CALL_RECORDS._id order by
		// <sort column>". Grouping by _id gives one row per record, which the count aggregate
		// needs.
		StringBuilder sbQuery = new StringBuilder();
		sbQuery.append(mQueryChildrenPattern).append(pWhereSeq).append(" group by ")
		.append("CALL_RECORDS").append(".").append("_id")
		.append(" order by ").append(pColSort);
		return sbQuery.toString();
	}

	// объявление классов для работы ViewHolder
	public class ViewHolderChild implements IViewHolder {
		/**
		 * Tells holder consumers that this holder belongs to a child row rather than a group.
		 */
		private TypeView mTypeView = TypeView.ITEM;

		public TextView tvPhoneSubscr, tvNameSubscr, tvDateTime, tvDuration, tvComment, tvFileSize;
		public ImageView ivCallType, ivFavorite, ivMark, ivPlayStatus;
		public CheckBox cbChecked;
		public LinearLayout llChecked;

		public TypeView getTypeView() {
			return mTypeView;
		}
	}

	/**
	 * Called after any checkbox change in a group or child row, once the selection is updated and
	 * the views are refreshed.
	 */
	public interface OnCallRecordsAdapterListener {
		void OnCheck(View view);
	}

	public class ViewHolderGroup implements IViewHolder {
		private TypeView mTypeView = TypeView.GROUP;
		public TextView tvListHeader;
		public CheckBox cbCheckedGroup;

		public TypeView getTypeView() {
			return mTypeView;
		}
	}

	/**
	 * Indices are looked up once, from the first child cursor, and never reset. This works because
	 * every child query comes from the same pattern. A missing column yields -1.
	 */
	private void fillChildColumnsIndex(Cursor pCursor) {
		// если колонки не проиндексированы, то выполняем их
		if (mChildIndID < 0) {
			mChildIndID = pCursor.getColumnIndex("_id");
			mChildIndFileName = pCursor.getColumnIndex("NameFile");
			mChildIndFilePath = pCursor.getColumnIndex("PathFile");
			mChildIndNameSubscr = pCursor.getColumnIndex("NameSubscr");
			mChildIndPhoneSubscr = pCursor.getColumnIndex("PhoneSubscr");
			mChildIndCallType = pCursor.getColumnIndex("CallType");
			mChildIndDuration = pCursor.getColumnIndex("DurationRec");
			mChildIndDateTime = pCursor.getColumnIndex("DateTimeRec");
			mChildIndFavorite = pCursor.getColumnIndex("Favorite");
			mChildIndCountMark = pCursor.getColumnIndex(colNameCountMarks);
			mChildIndFileSize = pCursor.getColumnIndex("FileSize");
			mChildIndHide = pCursor.getColumnIndex("Hide");
			mChildIndEdited = pCursor.getColumnIndex("IsEdited");
			mChildIndComment = pCursor.getColumnIndex("Comment");
		}
	}

	private void fillGroupColumnsIndex(Cursor gr) {
		// The index of _id serves as the cache marker, and DateTimeRec is resolved only for
		// date-group titles.
		if (mGrIndID < 0) {
			mGrIndID = gr.getColumnIndex("_id");
			mGrDateTime = gr.getColumnIndex("DateTimeRec");
		}
	}

	/**
	 * Resetting to -1 makes the next bindGroupView look the group indices up again.
	 */
	private void clearGroupColumnsIndex() {
		mGrIndID = -1;
		mGrDateTime = -1;
	}
}
