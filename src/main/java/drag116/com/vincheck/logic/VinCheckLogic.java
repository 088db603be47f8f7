/*
 * Drives the VIN check flow and the follow-up checks on the results table, and keeps a history of
 * checked VINs. startVinCheck sends the VIN through the DataManager. onSuccess then either asks
 * the user to pick a maker and re-posts, or parses the result table, records the VIN in history
 * and opens TableActivity. On the table screen, runTableItem starts either a direct lookup or a
 * captcha load; requestTableItem sends the query, and onResultLoaded routes the JSON reply to a
 * show*Result parser that builds dialog text. The callbacks depend on enterActivity,
 * tableActivity, currentVin and tableVin being set by the earlier calls in that order.
 */
package drag116.com.vincheck.logic;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.ListView;

import drag116.com.vincheck.BaseActivity;
import drag116.com.vincheck.EnterVINActivity;
import drag116.com.vincheck.R;
import drag116.com.vincheck.TableActivity;
import drag116.com.vincheck.net.DataManager;
import drag116.com.vincheck.net.ImageItem;
import drag116.com.vincheck.net.ImageListener;
import drag116.com.vincheck.net.TextListener;
import drag116.com.vincheck.net.TimedText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VinCheckLogic implements TextListener, ImageListener {

	// Singleton
	private static VinCheckLogic instance;

	/**
	 * Lazy singleton: the context is used only on the first call, and later calls return the
	 * existing instance whatever context they pass.
	 */
	public static VinCheckLogic getInstance(Context ctx) {
		if (instance == null)
			instance = new VinCheckLogic(ctx);
		return instance;
	}

	// Интеракция с сетью
	private static DataManager client;

	/**
	 * The client is static and every constructor call replaces it, so this returns the DataManager
	 * made by the most recently built instance.
	 */
	public DataManager getClient() {
		return client;
	}

	// Параметры текущего запуска
	private EnterVINActivity enterActivity;
	/**
	 * Set by resumeTable and runTableItem; every table-side callback (captcha, results, onStatus)
	 * dereferences it.
	 */
	TableActivity tableActivity;
	/**
	 * VIN of the lookup running on the entry screen; the maker-choice dialog and the table branch
	 * of onSuccess both read it.
	 */
	private String currentVin;
	/**
	 * Copied from currentVin only when a result table arrives, so table checks keep using the VIN
	 * whose table is open even if a new entry lookup has started.
	 */
	private String tableVin;

	// Сведения о засчитанных исторических проверках
	private final String historyPrefsName = "VIN_History";
	/**
	 * Kept for SharedPreferences access and for the divider colour in the history dialog.
	 */
	private Context context;
	/**
	 * Newest first, because saveToHistory inserts at index 0; dialog positions map directly onto
	 * indexes here.
	 */
	private ArrayList<TimedText> history = new ArrayList<TimedText>();

	/**
	 * desc alternates label and value, as produced by parseTableRows, so the value is the element
	 * right after a matching label. For example, ["Марка","X","Модель","Y"] gives "X Y". A later
	 * match overwrites an earlier one, and with neither label the result is a single space.
	 */
	private static String getMakeAndModel(List<String> desc) {
		String make = "", model = "";
		for (int i = 0; i < desc.size(); i++) {
			final String keyword = desc.get(i);
			if (keyword.equalsIgnoreCase("Марка"))
				make = desc.get(i+1);
			if (keyword.equalsIgnoreCase("Модель"))
				model = desc.get(i+1);
		}
		return make + " " + model;
	}

	/**
	 * Returns the value plus a trailing newline, or "" when the key is absent or JSON null, so
	 * callers can append "label: " + value as a whole line and skip the label when the result is
	 * empty.
	 */
	private static String getLineOrEmpty(JSONObject source, String jsonName)
			throws JSONException {
		String target = "";
		if (source.has(jsonName) && !source.isNull(jsonName)) {
			target = source.getString(jsonName) + "\n";
		}
		return target;
	}

	/**
	 * Same absent/null rule as getLineOrEmpty but without the newline, for values joined on one
	 * line.
	 */
	private static String getStringOrEmpty(JSONObject source, String jsonName)
			throws JSONException {
		String target = "";
		if (source.has(jsonName) && !source.isNull(jsonName)) {
			target = source.getString(jsonName);
		}
		return target;
	}

	/**
	 * Linear, case-insensitive search returning the first matching entry, or null when the VIN has
	 * not been checked before.
	 */
	private TimedText findHistoryEntry(String vin) {
		TimedText result = null;
		for (int i = 0; i < history.size(); i++) {
			final TimedText entry = history.get(i);
			if (entry.text.equalsIgnoreCase(vin)) {
				result = entry;
				break;
			}
		}
		return result;
	}

	/**
	 * Reads indexes 0, 1, 2… until the first index with no VIN_n key, so the stored list must be
	 * contiguous. A missing date loads as epoch 0 and a missing description as "".
	 */
	private void loadHistory() {
		history.clear();
		SharedPreferences sp = context.getSharedPreferences(historyPrefsName, Context.MODE_PRIVATE);
		for(int i = 0; ; i++) {
			final String vinKey = String.format("VIN_%1$d", i);
			if (!sp.contains(vinKey))
				break;
			final String dateKey = String.format("DATE_%1$d", i);
			final String descKey = String.format("DESC_%1$d", i);
			final String vinVal = sp.getString(vinKey, "");
			final long dateVal = sp.getLong(dateKey, 0);
			final String descVal = sp.getString(descKey, "");
			TimedText entry = new TimedText(vinVal, new Date(dateVal), descVal);
			history.add(entry);
		}
	}

	/**
	 * Scans for <option value='…'>…</option> in document order and returns a flat list value,
	 * text, value, text…; for example "<option value='a'>A</option><option value='b'>B</option>"
	 * gives [a, A, b, B]. Only single-quoted value attributes are found.
	 */
	private static List<String> parseOptions(String src) {
		List<String> result = new ArrayList<String>();
		int startIndex = 0;
		while (true) {
			String valuePrefix = "<option value='";
			String textPrefix = "'>";
			String optionSuffix = "</option>";
			int valueIndex = src.indexOf(valuePrefix, startIndex);
			if (valueIndex == -1)
				break;
			int textIndex = src.indexOf(textPrefix, valueIndex);
			int optionIndex = src.indexOf(optionSuffix, valueIndex);
			String value = src.substring(valueIndex + valuePrefix.length(), textIndex);
			String text = src.substring(textIndex + textPrefix.length(), optionIndex);
			result.add(value);
			result.add(text);
			// Resume after the closing tag so the next indexOf finds the following option.
			startIndex = optionIndex + optionSuffix.length();
		}
		return result;
	}

	/**
	 * Rewrites keys 0..size-1 in list order and commits synchronously. The shown code only adds or
	 * reorders entries, so every previously stored index is overwritten again.
	 */
	private void saveHistory() {
		SharedPreferences sp = context.getSharedPreferences(historyPrefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		int i = 0;
		for (TimedText entry : history) {
			final String vinKey = String.format("VIN_%1$d", i);
			final String dateKey = String.format("DATE_%1$d", i);
			final String descKey = String.format("DESC_%1$d", i);
			spe.putString(vinKey, entry.text);
			spe.putLong(dateKey, entry.date.getTime());
			spe.putString(descKey, entry.tag);
			i++;
		}
		spe.commit();
	}

	/**
	 * Reads the reply's "list" array and writes each record's document number and date, then the
	 * name and birth line of every pledgee and pledgor. Without "list" the dialog text is empty.
	 * Any exception reaches onStatus with its message.
	 */
	private void showNotaryPledge(ImageItem i) {
		try {
			String showString = "";

			JSONObject records = new JSONObject(i.response);
			if (records.has("list")) {
				JSONArray array = records.getJSONArray("list");
				StringBuilder sb = new StringBuilder();

				for(int j = 0; j < array.length(); j++) {
					JSONObject el = array.getJSONObject(j);

					String tmpStr = getLineOrEmpty(el, "referenceNumber");
					if (tmpStr != "")
						sb.append("Номер документа: " + tmpStr);
					tmpStr = getLineOrEmpty(el, "registerDate");
					if (tmpStr != "")
						sb.append("Дата: " + tmpStr);

					if (el.has("pledgees")) {
						JSONArray pledgees = el.getJSONArray("pledgees");
						for (int k = 0; k < pledgees.length(); k++) {
							JSONObject pledgee = pledgees.getJSONObject(k);
							tmpStr = getLineOrEmpty(pledgee, "name");
							if (tmpStr != "")
								sb.append("Залогодержатель: " + tmpStr);
							tmpStr = getLineOrEmpty(pledgee, "birth");
							if (tmpStr != "")
								sb.append(tmpStr);
						}
					}
					if (el.has("pledgors")) {
						JSONArray pledgors = el.getJSONArray("pledgors");
						for (int k = 0; k < pledgors.length(); k++) {
							JSONObject pledgor = pledgors.getJSONObject(k);
							tmpStr = getLineOrEmpty(pledgor, "name");
							if (tmpStr != "")
								sb.append("Залогодатель: " + tmpStr);
							tmpStr = getLineOrEmpty(pledgor, "birth");
							if (tmpStr != "")
								sb.append(tmpStr);
						}
					}
					// Each record ends with a blank line, so any non-empty list makes sb non-empty
					// and triggers the "record found" header below, even when a record has no
					// known fields.
					sb.append("\n");
				}

				if (sb.length() > 0) {
					sb.insert(0, "Обнаружена запись (возможно ограничение уже было снято)\n");
				}
				showString = sb.toString();
			}

			tableActivity.showAlertDialog("Результат проверки", showString);
		} catch(Exception e) {
			onStatus(e.getMessage());
		}
	}

	/**
	 * Splits on row tags, then on cell tags, and keeps only rows with exactly two non-empty cells,
	 * adding them as label and value. For example, the row "<td>Марка</td><td>X</td>" splits into
	 * ["", "Марка", "", "X"] and adds Марка, X. A third non-empty cell resets both indexes, so
	 * that row is dropped.
	 */
	private List<String> parseTableRows(String src) {
		List<String> result = new ArrayList<String>();

		String[] rows = src.split("<tr>|</tr>");
		for (String row : rows) {
			String[] cells = row.split("<td>|</td>");
			int firstIndex = -1, secondIndex = -1;
			for (int i = 0; i < cells.length; i++) {
				if (!cells[i].isEmpty()) {
					if (firstIndex < 0)
						firstIndex = i;
					else if (secondIndex < 0)
						secondIndex = i;
					else {
						firstIndex = secondIndex = -1;
						break;
					}
				}
			}
			if (firstIndex >= 0 && secondIndex >= 0) {
				result.add(cells[firstIndex]);
				String second = cells[secondIndex];
				String hrefBegin = "<a";
				String hrefEnd = "</a>";
				// A value wrapped in a link is reduced to its inner text, so "<a href='u'>X</a>"
				// becomes "X".
				if (second.startsWith(hrefBegin) && second.endsWith(hrefEnd)) {
					String subBegin = ">";
					int startPos = second.indexOf(subBegin);
					if (startPos < 0)
						break;
					second = second.substring(startPos + 1, second.indexOf(hrefEnd));
				}
				result.add(second);
			}
		}
		return result;
	}

	// ГИБДД: показать информацию по владельцу
	private void showOwnersResult(ImageItem i) {
		// Uses the success branch only when RequestResult and status are present and status is not
		// 500. Otherwise 404 gives the not-registered text, any other non-200 status gives the
		// code and message, and anything else keeps "Информация не найдена".
		try {
			String showString = "Информация не найдена";
			JSONObject records = new JSONObject(i.response);

			if (records.has("RequestResult") && records.get("RequestResult") != null
					&& records.has("status") && records.getInt("status") != 500) {
				JSONObject info = records.getJSONObject("RequestResult");

				StringBuilder ownersInfo = new StringBuilder();
				if (info.has("ownershipPeriods")) {
					JSONObject periods = info.getJSONObject("ownershipPeriods");
					if (periods.has("ownershipPeriod") && periods.getJSONArray("ownershipPeriod") != null) {
						JSONArray ownershipPeriod = info.getJSONObject("ownershipPeriods").getJSONArray("ownershipPeriod");
						for (int j = 0; j < ownershipPeriod.length(); j++) {
							JSONObject obj = ownershipPeriod.getJSONObject(j);

							// Both formatters are recreated for each period. A period whose from
							// or to date fails to parse is logged and left out entirely by
							// continue.
							SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSzzzzzz");
							SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
							String objFrom = obj.getString("from");
							try {
								objFrom = formatter.format((parser.parse(objFrom)));
							} catch (Exception e) {
								Log.d("CheckVin_Logic", "Exception on converting date: " + e.getMessage());
								continue;
							}

							String objTo;
							// A period without "to" is still current and is shown as running to
							// the present time.
							if (obj.has("to")) {
								objTo = obj.getString("to");
								try {
									objTo = formatter.format((parser.parse(objTo)));
								} catch (Exception e) {
									Log.d("CheckVin_Logic", "Exception on converting date: " + e.getMessage());
									continue;
								}
							} else {
								objTo = "настоящее время";
							}
							String objSimplePersonType = obj.getString("simplePersonType");
							String objVlad;
							// Only the value "Natural" counts as a private person; every other
							// value is shown as a legal entity.
							if (objSimplePersonType.equalsIgnoreCase("Natural")) {
								objVlad = "Физ.лицо";
							} else {
								objVlad = "Юр.лицо";
							}

							ownersInfo.append(String.format(" с %s по %s - %s\n", objFrom, objTo, objVlad));
						}

						if (ownersInfo.length() > 0) {
							ownersInfo.insert(0, "Периоды владения:\n");
						}
					}
				}

				// The passport line starts with a newline to separate it from the periods. When
				// "number" is present, "issue" must be present too, or the JSONException ends in
				// onStatus.
				StringBuilder ptsInfo = new StringBuilder();
				if (info.has("vehiclePassport")) {
					JSONObject vp = info.getJSONObject("vehiclePassport");
					if (vp.has("number"))
						ptsInfo.append("\nНомер ПТС: ").append(vp.getString("number")).append(" выпущен ").append(vp.getString("issue"));
				}
				String vehInfo = "";
				if (info.has("vehicle")) {
					JSONObject veh = info.getJSONObject("vehicle");
					// The format string has no line breaks of its own; each one comes from the
					// newline that getLineOrEmpty adds to its value.
					vehInfo =
						String.format("\nМарка, модель: %s" +
										"Год выпуска: %s" +
										"Цвет: %s" +
										"Рабочий объем (см³): %s" +
										"Мощность (л.с.): %s" +
										"Номер двигателя: %s",
										getLineOrEmpty(veh, "model"),
										getLineOrEmpty(veh, "year"),
										getLineOrEmpty(veh, "color"),
										getLineOrEmpty(veh, "engineVolume"),
										getLineOrEmpty(veh, "powerHp"),
										getLineOrEmpty(veh, "engineNumber"));
				}

				// Вывод результатов
				showString = ownersInfo
						.append(ptsInfo)
						.append(vehInfo)
						.toString();
			} else {
				// When RequestResult exists but has none of the three sections, the success branch
				// above shows an empty string rather than this fallback.
				if (records.has("status") && records.getInt("status") == 404) {
					showString = "По указанному VIN не найдена информация о регистрации транспортного средства.";
				} else if (records.has("status") && records.getInt("status") != 200) {
					showString = String.format(
							"Проверка завершилась ошибкой\nКод ошибки: %d, причина: %s",
							records.getInt("status"), records.getString("message"));
				}
			}
			tableActivity.showAlertDialog("Результат проверки", showString);
		} catch (Exception e) {
			onStatus(e.getMessage());
		}
	}

	/**
	 * Converts "dd.MM.yyyy'T'HH:mm:ss.SSS…" timestamps to dd/MM/yyyy and re-adds the trailing
	 * newline that getLineOrEmpty supplied. replace removes every newline before parsing. If
	 * parsing fails, the stripped text is returned without the suffix.
	 */
	private String formatDate(String inStr) {
		String result;
		SimpleDateFormat parser = new SimpleDateFormat("dd.MM.yyyy'T'HH:mm:ss.SSSzzzzzz");
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
		String suffix = "";
		try {
			if (inStr.endsWith("\n")) {
				suffix = "\n";
				inStr = inStr.replace("\n", "");
			}
			result = formatter.format((parser.parse(inStr))) + suffix;
		} catch (Exception e) {
			Log.d("CheckVin_Logic", "Exception on converting date: " + e.getMessage());
			result = inStr;
		}
		return result;
	}

	/**
	 * Each accident gets date, number, one vehicle line, type, region and damage places, and
	 * accidents after the first are preceded by a blank line. The success branch needs
	 * RequestResult and status present with status not 500. Otherwise 404 and every other case
	 * without an error code give the "no records since 2015" text.
	 */
	private void showAccidentsResult(ImageItem i) {
		try {
			String showString;
			JSONObject records = new JSONObject(i.response);

			if (records.has("RequestResult") && records.get("RequestResult") != null
					&& records.has("status") && records.getInt("status") != 500) {
				JSONObject rr = records.getJSONObject("RequestResult");
				StringBuilder outString = new StringBuilder();

				if (rr.has("Accidents")) {
					JSONArray accidents = rr.getJSONArray("Accidents");
					for (int j = 0; j < accidents.length(); j++) {
						String tmpStr;
						JSONObject accInfo = accidents.getJSONObject(j);

						if (outString.length() > 0) {
							outString.append("\n");
						}

						tmpStr = getLineOrEmpty(accInfo, "AccidentDateTime");
						if (tmpStr != "")
							outString.append("Дата: " + tmpStr);
						tmpStr = getLineOrEmpty(accInfo, "AccidentNumber");
						if (tmpStr != "")
							outString.append("Номер происшествия: " + tmpStr);

						// TS description
						tmpStr = getStringOrEmpty(accInfo, "VehicleMark");
						if (tmpStr != "")
							outString.append("ТС: " + tmpStr);
						tmpStr = getStringOrEmpty(accInfo, "VehicleModel");
						if (tmpStr != "")
							outString.append(" " + tmpStr);
						tmpStr = getStringOrEmpty(accInfo, "VehicleYear");
						// The year is left off when it is the "нет данных" placeholder.
						if ((tmpStr != "") && (!tmpStr.equalsIgnoreCase("нет данных")))
							outString.append(" " + tmpStr);
						// The vehicle line always ends here, even when mark, model and year are
						// all missing.
						outString.append("\n");

						// DTP specific info
						tmpStr = getLineOrEmpty(accInfo, "AccidentType");
						if (tmpStr != "")
							outString.append("Тип происшествия: " + tmpStr);
						tmpStr = getLineOrEmpty(accInfo, "RegionName");
						if (tmpStr != "")
							outString.append("Регион происшествия: " + tmpStr);
						// Points of damage
						tmpStr = "";
						if (accInfo.has("DamagePoints")) {
							JSONArray dps = accInfo.getJSONArray("DamagePoints");
							for (int k = 0; k < dps.length(); k++) {
								String place = dps.getString(k);
								// Codes "01"–"09" map to positions around the body. Any other code
								// becomes "" but is still joined, so ["01","99"] yields "Левый
								// бок-перед, ".
								switch (place) {
									case "01":
										place = "Левый бок-перед";
										break;
									case "02":
										place = "Левый бок-середина";
										break;
									case "03":
										place = "Левый бок-зад";
										break;
									case "04":
										place = "Право-зад";
										break;
									case "05":
										place = "Правый бок-зад";
										break;
									case "06":
										place = "Правый бок-перед";
										break;
									case "07":
										place = "Право-перед";
										break;
									case "08":
										place = "Перед-середина";
										break;
									case "09":
										place = "Лево-перед";
										break;
									default:
										place = "";
								}
								// Joins places in array order with ", ", building the list in
								// tmpStr.
								if (tmpStr.length() != 0) {
									place = tmpStr + ", " + place;
								}
								tmpStr = place;
							}
						}
						if (tmpStr.length()>0)
							outString.append("Места повреждений: " + tmpStr + "\n");

						if (outString.length() == 0)
							outString.append("Начиная с 2015 года, в результате обработки запроса к АИУС ГИБДД записи о дорожно-транспортных происшествиях не найдены.");
					}
				}
				// A missing or empty Accidents array leaves outString empty, so the not-found text
				// is shown.
				showString = outString.length() > 0 ? outString.toString() : "Информация не найдена";
			} else {
				if (records.has("status") && records.getInt("status") == 404) {
					showString = "Начиная с 2015 года, в результате обработки запроса к АИУС ГИБДД" +
							" записи о дорожно-транспортных происшествиях не найдены.";
				} else if (records.has("status") && records.getInt("status") != 200) {
					showString = String.format(
							"Проверка завершилась ошибкой\n Код ошибки: %d, причина: %s",
							records.getInt("status"), records.getString("message"));
				} else {
					showString = "Начиная с 2015 года, в результате обработки запроса к АИУС ГИБДД" +
							" записи о дорожно-транспортных происшествиях не найдены.";
				}
			}
			tableActivity.showAlertDialog("Результат проверки",
					showString);
		} catch(Exception e) {
			onStatus(e.getMessage());
		}
	}

	/**
	 * Starts from the "no restrictions found" text and replaces it only when records is non-empty.
	 * Status 201 substitutes the reply's message when it has one, and any other non-200 status
	 * shows code and message. A status 200 reply without records matches no branch and keeps the
	 * default text.
	 */
	private void showLimitsResult(ImageItem i) {
		try {
			StringBuilder noRestrictionsStr = new StringBuilder("Информации о наложении ограничений в ");
			noRestrictionsStr.append("федеральной информационной системе МВД России не найдено.");
			JSONObject records = new JSONObject(i.response);

			// getJSONObject throws if RequestResult is not an object, and the outer catch then
			// sends the message to onStatus.
			if (records.has("RequestResult") && records.get("RequestResult") != null
					&& records.getJSONObject("RequestResult").has("records") && records.has("status")
					&& records.getInt("status") != 500) {
				JSONObject rr = records.getJSONObject("RequestResult");
				if (rr.has("records")) {
					JSONArray limits = rr.getJSONArray("records");
					// Clearing only for a non-empty array keeps the default text when records is
					// [].
					if (limits.length() != 0)
						noRestrictionsStr.setLength(0);

					for (int j = 0; j < limits.length(); j++) {
						JSONObject limInfo = limits.getJSONObject(j);
						String tmpStr = getLineOrEmpty(limInfo, "tsmodel");
						if (tmpStr != "")
							noRestrictionsStr.append("Марка (модель) ТС: " + tmpStr);
						tmpStr = getLineOrEmpty(limInfo, "tsyear");
						if (tmpStr != "")
							noRestrictionsStr.append("Год выпуска ТС: " + tmpStr);
						tmpStr = getLineOrEmpty(limInfo, "dateogr");
						if (tmpStr != "")
							noRestrictionsStr.append("Дата наложения ограничения: " + formatDate(tmpStr));
						tmpStr = getLineOrEmpty(limInfo, "regnum");
						if (tmpStr != "")
							noRestrictionsStr.append("Гос. рег. знак: " + tmpStr);
						tmpStr = getLineOrEmpty(limInfo, "tskuzov");
						if (tmpStr != "")
							noRestrictionsStr.append("Номер кузова: " + tmpStr);
						tmpStr = getLineOrEmpty(limInfo, "tsshassi");
						if (tmpStr != "")
							noRestrictionsStr.append("Номер шасси: " + tmpStr);
						tmpStr = getLineOrEmpty(limInfo, "regname");
						if (tmpStr != "")
							noRestrictionsStr.append("Регион наложения ограничения: " + tmpStr);

						// divtype 1–7 maps to the authority that set the restriction; other
						// numbers add nothing, and a non-integer value is silently ignored.
						if (limInfo.has("divtype")) {
							try {
								switch (limInfo.getInt("divtype")) {
									case 1:
										noRestrictionsStr.append("Кем наложено ограничение: " + "Судебные органы\n");
										break;
									case 2:
										noRestrictionsStr.append("Кем наложено ограничение: " + "Судебный пристав\n");
										break;
									case 3:
										noRestrictionsStr.append("Кем наложено ограничение: " + "Таможенные органы\n");
										break;
									case 4:
										noRestrictionsStr.append("Кем наложено ограничение: " + "Органы социальной защиты\n");
										break;
									case 5:
										noRestrictionsStr.append("Кем наложено ограничение: " + "Нотариус\n");
										break;
									case 6:
										noRestrictionsStr.append("Кем наложено ограничение: " + "Органы внутренних дел или иные правоохранительные органы\n");
										break;
									case 7:
										noRestrictionsStr.append("Кем наложено ограничение: " + "Органы внутренних дел или иные правоохранительные органы (прочие)\n");
										break;
								}
							} catch (Exception ignored) {
							}
						}

						// ogrkod 1–5 maps to the kind of restriction, with the same handling of
						// unknown or non-integer values as divtype.
						if (limInfo.has("ogrkod")) {
							try {
								switch (limInfo.getInt("ogrkod")) {
									case 1:
										noRestrictionsStr.append("Вид ограничения: " + "Запрет на регистрационные действия\n");
										break;
									case 2:
										noRestrictionsStr.append("Вид ограничения: " + "Запрет на снятие с учета\n");
										break;
									case 3:
										noRestrictionsStr.append("Вид ограничения: " + "Запрет на регистрационные действия и прохождение ГТО\n");
										break;
									case 4:
										noRestrictionsStr.append("Вид ограничения: " + "Утилизация (для транспорта не старше 5 лет)\n");
										break;
									case 5:
										noRestrictionsStr.append("Вид ограничения: " + "Аннулирование\n");
										break;
									default:
										break;
								}
							} catch (Exception ignored) {
							}
						}

						noRestrictionsStr.append("\n");
					}
				}
			} else if (records.has("status") && records.getInt("status") == 201) {
				String tmpStr = getLineOrEmpty(records, "message");
				if (tmpStr != "")
					noRestrictionsStr = new StringBuilder(tmpStr);
			} else if (records.has("status") && records.getInt("status") != 200) {
				noRestrictionsStr = new StringBuilder(String.format(
						"Проверка завершилась ошибкой\n Код ошибки: %d, причина: %s",
						records.getInt("status"), records.getString("message")));
			}
			tableActivity.showAlertDialog("Результат проверки", noRestrictionsStr.toString());
		} catch(Exception e) {
			onStatus(e.getMessage());
		}
	}

	/**
	 * Mirrors showLimitsResult's branch and status rules for the wanted-vehicle check. Each record
	 * starts with a "listed as wanted" line, and its dates are shown exactly as received, without
	 * formatDate.
	 */
	private void showWantedResult(ImageItem i) {
		try {
			StringBuilder noRestrictionsStr = new StringBuilder("Информации о розыске транспортного средства ");
			noRestrictionsStr.append("в федеральной информационной системе МВД России не найдено.");
			JSONObject records = new JSONObject(i.response);

			if (records.has("RequestResult") && records.get("RequestResult") != null
					&& records.getJSONObject("RequestResult").has("records") && records.has("status")
					&& records.getInt("status") != 500) {
				JSONObject rr = records.getJSONObject("RequestResult");
				if (rr.has("records")) {
					JSONArray limits = rr.getJSONArray("records");
					if (limits.length() != 0)
						noRestrictionsStr.setLength(0);

					for (int j = 0; j < limits.length(); j++) {
						JSONObject limInfo = limits.getJSONObject(j);
						noRestrictionsStr.append("Значится в розыске\n");
						String tmpStr = getLineOrEmpty(limInfo, "w_model");
						if (tmpStr != "")
							noRestrictionsStr.append("Марка (модель) ТС: " + tmpStr);
						tmpStr = getLineOrEmpty(limInfo, "w_god_vyp");
						if (tmpStr != "")
							noRestrictionsStr.append("Год выпуска ТС: " + tmpStr);
						tmpStr = getLineOrEmpty(limInfo, "w_reg_zn");
						if (tmpStr != "")
							noRestrictionsStr.append("Гос. рег. знак: " + tmpStr);
						tmpStr = getLineOrEmpty(limInfo, "w_kuzov");
						if (tmpStr != "")
							noRestrictionsStr.append("Номер кузова: " + tmpStr);
						tmpStr = getLineOrEmpty(limInfo, "w_shassi");
						if (tmpStr != "")
							noRestrictionsStr.append("Номер шасси: " + tmpStr);
						tmpStr = getLineOrEmpty(limInfo, "w_reg_inic");
						if (tmpStr != "")
							noRestrictionsStr.append("Регион инициатора розыска: " + tmpStr);
						tmpStr = getLineOrEmpty(limInfo, "w_data_pu");
						if (tmpStr != "")
							noRestrictionsStr.append("В розыске с: " + tmpStr);
						tmpStr = getLineOrEmpty(limInfo, "w_data_oper");
						if (tmpStr != "")
							noRestrictionsStr.append("Дата оперативного учета: " + tmpStr);

						noRestrictionsStr.append("\n");
					}
				}
			} else if (records.has("status") && records.getInt("status") == 201) {
				String tmpStr = getLineOrEmpty(records, "message");
				if (tmpStr != "")
					noRestrictionsStr = new StringBuilder(tmpStr);
			} else if (records.has("status") && records.getInt("status") != 200) {
				noRestrictionsStr = new StringBuilder(String.format(
						"Проверка завершилась ошибкой\n Код ошибки: %d, причина: %s",
						records.getInt("status"), records.getString("message")));
			}
			tableActivity.showAlertDialog("Результат проверки", noRestrictionsStr.toString());
		} catch(Exception e) {
			onStatus(e.getMessage());
		}
	}

	// Constructor
	public VinCheckLogic(Context ctx) {
		// The context must be set before loadHistory reads preferences. Building an instance also
		// replaces the shared static client.
		if (ctx != null)
			context = ctx;
		client = new DataManager();
		loadHistory();
	}

	/**
	 * Returns null for an index outside 0..size-1 instead of throwing.
	 */
	public TimedText getHistoryEntry(int index) {
		TimedText result = null;
		if ((index >= 0) && (index < history.size()))
			result = history.get(index);
		return result;
	}

	// Выполнить первый единственный запрос с получением группы пунктов
	public void startVinCheck(EnterVINActivity a, String vin) {
		// The activity is stored so that onSuccess and onError, called back by the client, can
		// update this screen.
		enterActivity = a;
		a.showProgress(R.string.enter_vin_progress_bar_check);
		currentVin = vin;
		client.lookupVinAhelp(currentVin, this);
	}

	// Подготовка к работе с листом результатов
	public void resumeTable(TableActivity ta) {
		// Must run before table callbacks, which all use tableActivity.
		tableActivity = ta;
		client.warmUpPledgeRegistry();
	}

	// Запуск очередной проверки
	public void runTableItem(TableActivity ta, int index) {
		// index is the string resource id of the chosen check. Some ids go straight to a
		// skipLookup call with the VIN; captcha checks first load an image, which returns through
		// onImageLoaded. Ids not listed do nothing beyond showing progress.
		tableActivity = ta;
		ta.showProgress(R.string.table_progress_bar_check);
		// The item carries the action id and tableVin through the captcha and query round trips,
		// so later callbacks know which parser to use.
		ImageItem item = new ImageItem(index, tableVin);
		switch (index) {
			case R.string.table_item_autoocode:
				client.skipLookup2(tableVin, index, this);
				break;
			case R.string.table_item_baza_osago:
				client.loadPolicyCaptcha(item, this);
				break;
			case R.string.table_item_carfax_free:
				client.skipLookup4(tableVin, index, this);
				break;
			case R.string.table_item_gibdd_dtp:
			case R.string.table_item_gibdd_limits:
			case R.string.table_item_gibdd_owners:
			case R.string.table_item_gibdd_rozysk:
				client.loadCaptcha(item, this);
				break;
			case R.string.table_item_gibdd_neoficial:
				client.skipLookup(tableVin, index, this);
				break;
			case R.string.table_item_notar_zalog:
				client.loadPledgeCaptcha(item, this);
				break;
			case R.string.table_item_tech_talon:
				client.skipLookup3(tableVin, index, this);
				break;
		}
	}

	@Override
	public void onImageLoaded(ImageItem img) {
		// The captcha image goes to the table screen for the user to answer.
		tableActivity.hideProgress();
		tableActivity.showCaptcha(img);
	}

	@Override
	public void onError(String src) {
		// Reports only on the entry screen, so it serves the VIN lookup; table-check failures go
		// through onStatus instead.
		enterActivity.hideProgress();
		enterActivity.showAlertWithTitleResource(R.string.enter_vin_fail_check, src);
	}

	/**
	 * A VIN already in history (matched case-insensitively) gets the new description and current
	 * date and moves to the front; a new VIN is inserted at the front. The whole list is then
	 * written back to preferences.
	 */
	public void saveToHistory(String vin, String desc) {
		TimedText entry = findHistoryEntry(vin);
		if (entry == null) {
			entry = new TimedText(vin, desc);
			history.add(0, entry);
		} else {
			entry.tag = desc;
			entry.date = new Date();
			history.remove(entry);
			history.add(0, entry);
		}
		saveHistory();
	}

	public int getHistorySize() {
		return history.size();
	}

	/**
	 * Query replies for the captcha-based checks arrive here. The JSON reply text is carried in
	 * response, and the item's action id picks the parser.
	 */
	@Override
	public void onResultLoaded(ImageItem i) {
		switch (i.actionId) {
			case R.string.table_item_baza_osago:
				showOsagoResult(i);
				break;
			case R.string.table_item_gibdd_dtp:
				showAccidentsResult(i);
				break;
			case R.string.table_item_gibdd_limits:
				showLimitsResult(i);
				break;
			case R.string.table_item_gibdd_owners:
				showOwnersResult(i);
				break;
			case R.string.table_item_gibdd_rozysk:
				showWantedResult(i);
				break;
			case R.string.table_item_notar_zalog:
				showNotaryPledge(i);
				break;
		}
		// Runs after the parser has shown its dialog. A parser whose catch calls onStatus hides
		// progress too, so a second hide follows.
		tableActivity.hideProgress();
	}

	/**
	 * The lookup pages arrive here. A page with the maker selector asks
	 * the user to choose a maker; any other page is taken as the result table and opens the table
	 * screen.
	 */
	@Override
	public void onSuccess(String src) {
		if (src.contains("select id=\"select_maker\"")) {
			List<String> options = parseOptions(src);
			// The first value/text pair is used as the dialog caption and is not offered as a
			// choice. For example, 8 strings give a caption plus 3 choices.
			int itemCount = (options.size() - 2) / 2;
			int index = 0;
			String caption = options.get(0);
			final String[] choiceTitles = new String[itemCount];
			final String[] choiceValues = new String[itemCount];
			for (int i = 2; i < options.size(); i += 2) {
				choiceValues[index] = options.get(i);
				String title = options.get(i + 1);
				// A choice titled "skip" is shown with a Russian label, but its value is posted
				// unchanged.
				if (title.equalsIgnoreCase("skip"))
					title = "Пропустить";
				choiceTitles[index] = title;
				index++;
			}
			final VinCheckLogic outer = this;
			enterActivity.showChoiceDialog(caption, choiceTitles, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The chosen value is posted with currentVin, and the reply returns to
					// onSuccess, so the choice dialog can appear again until a table page arrives.
					client.postVinToAhelp(choiceValues[which], currentVin, outer);
				}
			});
		} else {
			// The rows go to the client and tableVin is fixed before history is saved and
			// TableActivity opens, so the new screen sees this VIN.
			List<String> desc = parseTableRows(src);
			client.setDescriptionRows(desc);
			tableVin = currentVin;
			String modelCaption = getMakeAndModel(desc);
			saveToHistory(currentVin, modelCaption);
			enterActivity.hideProgress();
			enterActivity.openActivity(TableActivity.class);
		}
	}

	// Запуск очередного запроса как только загрузилась нужная картинка
	public void requestTableItem(ImageItem i) {
		// Sends the query for a captcha check once its image is ready. Ids without a query return
		// early, so no empty progress is shown for them.
		switch (i.actionId) {
			case R.string.table_item_baza_osago:
				client.queryPolicy(i, this);
				break;
			case R.string.table_item_gibdd_dtp:
				client.queryAccidents(i, this);
				break;
			case R.string.table_item_gibdd_limits:
				client.queryRestrictions(i, this);
				break;
			case R.string.table_item_gibdd_owners:
				client.queryHistory(i, this);
				break;
			case R.string.table_item_gibdd_rozysk:
				client.queryWanted(i, this);
				break;
			case R.string.table_item_notar_zalog:
				client.queryPledges(i, this);
				break;
			default:
				return;
		}
		tableActivity.showEmptyProgress();
	}

	@Override
	public void onStatus(String message) {
		// Error path for the table screen; the parsers' catch blocks pass exception messages here.
		tableActivity.hideProgress();
		tableActivity.showAlertDialog("Ошибка", message);
	}

	/**
	 * An invalid captcha shows a fixed message. Otherwise a non-empty errorMessage that is not the
	 * literal "null" is shown, and failing that, each policy item's company, serial, number and
	 * restriction flag are listed. Only JSONException is mapped to the server-error message.
	 */
	public void showOsagoResult(ImageItem i) {
		try {
			JSONObject jsonObject = new JSONObject(i.response);
			if (jsonObject.has("validCaptcha") &&
					!jsonObject.getBoolean("validCaptcha")) {
				tableActivity.showAlertResources(
						R.string.dialog_osago_caption,
						R.string.captcha_message_wrong_digits);
			} else {
				String errorMessage = null;
				if (jsonObject.has("errorMessage"))
					errorMessage = jsonObject.getString("errorMessage");
				if (errorMessage != null &&
						!errorMessage.equalsIgnoreCase("null") &&
						errorMessage.length() > 0) {
					tableActivity.showAlertWithTitleResource(
							R.string.dialog_osago_caption,
							errorMessage);
				} else {
					StringBuilder sb = new StringBuilder();
					if (jsonObject.has("policyResponseUIItems")) {
						JSONArray items = jsonObject.getJSONArray("policyResponseUIItems");
						for (int j = 0; j < items.length(); j++) {
							JSONObject jObj = items.getJSONObject(j);
							if (jObj != null) {
								if (jObj.has("insCompanyName")) {
									String value = jObj.getString("insCompanyName");
									if (value.length() > 0) {
										sb.append(tableActivity.getString(R.string.dialog_osago_ins_company_name));
										sb.append(value);
									}
								}
								if (jObj.has("policyBsoSerial")) {
									String value = jObj.getString("policyBsoSerial");
									if (value.length() > 0) {
										if (sb.length() > 0) {
											sb.append("\n");
										}
										sb.append(tableActivity.getString(R.string.dialog_osago_policy_bso_serial));
										sb.append(value);
									}
								}
								if (jObj.has("policyBsoNumber")) {
									String value = jObj.getString("policyBsoNumber");
									if (value.length() > 0) {
										if (sb.length() > 0) {
											sb.append("\n");
										}
										sb.append(tableActivity.getString(R.string.dialog_osago_policy_bso_number));
										sb.append(value);
									}
								}
								if (jObj.has("policyIsRestrict")) {
									String value = jObj.getString("policyIsRestrict");
									if (sb.length() > 0) {
										sb.append("\n");
									}
									// Only the exact string "0" counts as no restriction; any
									// other value, including "", shows the restricted text.
									if ("0".equals(value)) {
										sb.append(tableActivity.getString(R.string.dialog_osago_policy_without_restrict));
									} else {
										sb.append(tableActivity.getString(R.string.dialog_osago_policy_is_restrict));
									}
								}
							}
							// Added after every item, even a null one, so items are separated by
							// blank lines and the text ends with one.
							sb.append("\n\n");
						}
					}
					tableActivity.showAlertWithTitleResource(
							R.string.dialog_osago_caption,
							sb.toString());
				}
			}
		} catch (JSONException e) {
			tableActivity.showAlertResources(
					R.string.dialog_osago_caption,
					R.string.dialog_osago_error_server);
		}
	}

	public void onClickBottomBarFSPP(BaseActivity activity) {

	}

	/**
	 * The check-VIN button opens the entry screen only from the table screen; on other screens it
	 * does nothing.
	 */
	public void onClickBottomBarCheckVIN(BaseActivity activity) {
		if (activity instanceof TableActivity)
			activity.openActivity(EnterVINActivity.class);
	}

	public void onClickBottomBarTaxi(BaseActivity activity) {

	}

	public void onClickBottomBarHistory(final BaseActivity activity) {
		// Получаем контент для вывода истории
		int itemCount = getHistorySize();
		final String[] items = new String[itemCount];
		for (int i = 0; i < itemCount; i++) {
			TimedText currentItem = getHistoryEntry(i);
			items[i] = String.format("%1$s\t%2$te.%2$tm.%2$ty\n%3$s",
					currentItem.text, currentItem.date, currentItem.tag);
		}

		// Выводим диалог
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
		alertBuilder.setTitle(R.string.history_dialog_title);
		// On the entry screen, choosing an entry restarts the check directly. Elsewhere it opens
		// the entry screen with the VIN under the "VIN" extra.
		alertBuilder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				TimedText selected = getHistoryEntry(which);
				if (activity instanceof EnterVINActivity)
					startVinCheck((EnterVINActivity)activity, selected.text);
				else {
					Bundle bundle = new Bundle();
					bundle.putString("VIN", selected.text);
					activity.openActivityWithExtras(EnterVINActivity.class, bundle);
				}
			}
		});
		alertBuilder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// Настройка дополнительных полей диалогового окна
		AlertDialog alert = alertBuilder.create();
		ListView list = alert.getListView();
		// The divider colour comes from the context kept in this instance rather than from the
		// activity.
		list.setDivider(new ColorDrawable(context.getResources().getColor(R.color.colorPrimaryDark)));
		list.setDividerHeight(2);
		alert.show();
	}

	public void onClickBottomBarMenu(BaseActivity activity) {

	}
}
