/*
 * Runs each of the six checks from the table screen against StandInSites and compares the result
 * dialog's message with the exact text the app builds, line breaks and trailing blank lines
 * included. One VIN constant has records on every check and the other has none. Separate cases
 * cover wrong captcha answers and cancelling a captcha.
 */
package drag116.com.vincheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ChecksTest extends AppTestBase {
    private static final String WITH_RECORDS = "XTA21099043507563";
    private static final String WITHOUT_RECORDS = "WVWZZZ1KZAW000001";

    /**
     * Reads the result message, then closes the result with its positive button, so the next check
     * on the same table starts with no result dialog showing.
     */
    private String result(TableActivity table, int check, String answer) throws Exception {
        Dialog result = runCheck(table, check, answer);
        String message = text(result, android.R.id.message);
        click(result, android.R.id.button1);
        return message;
    }

    /**
     * Runs the full path from a fresh VIN screen with the right captcha answer; the null answer
     * makes runCheck type StandInSites.lastAnswer().
     */
    private String result(String vin, int check) throws Exception {
        return result(check(enterScreen(), vin), check, null);
    }

    @Test
    public void osagoPolicyIsListed() throws Exception {
        // Each record ends in a blank line, so the text of a single record ends with two newlines.
        assertEquals("Страховая компания: РОСГОССТРАХ\nСерия полиса: ЕЕЕ\nНомер полиса: 0123456789\n"
                + "Полис с ограничениями\n\n", result(WITH_RECORDS, R.string.table_item_baza_osago));
    }

    @Test
    public void restrictionsAreListed() throws Exception {
        assertEquals("Марка (модель) ТС: ВАЗ 21099\nГод выпуска ТС: 2004\n"
                + "Дата наложения ограничения: 12/03/2015\nГос. рег. знак: 12345678\n"
                + "Номер кузова: XTA21099043507563\nРегион наложения ограничения: Самарская область\n"
                + "Кем наложено ограничение: Судебный пристав\n"
                + "Вид ограничения: Запрет на регистрационные действия\n\n",
                result(WITH_RECORDS, R.string.table_item_gibdd_limits));
    }

    @Test
    public void wantedRecordIsListed() throws Exception {
        // Only the start, one field and the end are fixed here, so the fields in between may
        // change without breaking the test.
        String message = result(WITH_RECORDS, R.string.table_item_gibdd_rozysk);
        assertTrue(message.startsWith("Значится в розыске"));
        assertTrue(message.contains("Гос. рег. знак: А123ВС163\n"));
        assertTrue(message.endsWith("В розыске с: 01.02.2017\n\n"));
    }

    @Test
    public void accidentsAreListedWithTheirDamagePoints() throws Exception {
        // Here the text has a single trailing newline, unlike the other record lists, and damage
        // points are joined by a comma and a space.
        assertEquals("Дата: 17.06.2016 14:20\nНомер происшествия: 630012345\nТС: ВАЗ 21099 2004\n"
                + "Тип происшествия: Столкновение\nРегион происшествия: Самарская область\n"
                + "Места повреждений: Левый бок-перед, Правый бок-зад, Правый бок-перед, Перед-середина\n",
                result(WITH_RECORDS, R.string.table_item_gibdd_dtp));
    }

    @Test
    public void ownersArePeriodsPassportAndVehicle() throws Exception {
        String message = result(WITH_RECORDS, R.string.table_item_gibdd_owners);
        assertTrue(message.startsWith("Периоды владения:\n с 12/05/2004 по 30/08/2011 - Физ.лицо\n"
                + " с 30/08/2011 по настоящее время - Юр.лицо\n"));
        assertTrue(message.contains("\nНомер ПТС: 63КМ123456 выпущен АвтоВАЗ\n"));
        assertTrue(message.contains("Марка, модель: ВАЗ 21099\nГод выпуска: 2004\n"));
    }

    @Test
    public void notaryPledgeIsListed() throws Exception {
        assertEquals("Обнаружена запись (возможно ограничение уже было снято)\n"
                + "Номер документа: 2016-000-123456-789\nДата: 10.03.2016\nЗалогодержатель: ПАО Банк\n"
                + "Залогодатель: Иванов Иван Иванович\n01.01.1980\n\n",
                result(WITH_RECORDS, R.string.table_item_notar_zalog));
    }

    @Test
    public void aVinWithoutRecordsGetsEachNothingFoundText() throws Exception {
        // One table screen serves all six checks, because result() closes each result dialog
        // before the next row is tapped.
        TableActivity table = check(enterScreen(), WITHOUT_RECORDS);
        // The expected text embeds the current date in dd.MM.yyyy, formatted when the assertion
        // runs, so it matches whatever day the test runs.
        assertEquals("Сведения о договоре ОСАГО на " + new SimpleDateFormat("dd.MM.yyyy")
                .format(new Date()) + " не найдены.", result(table, R.string.table_item_baza_osago, null));
        assertEquals("Информации о наложении ограничений в федеральной информационной системе МВД России"
                + " не найдено.", result(table, R.string.table_item_gibdd_limits, null));
        assertEquals("Информации о розыске транспортного средства в федеральной информационной системе"
                + " МВД России не найдено.", result(table, R.string.table_item_gibdd_rozysk, null));
        assertEquals("Информация не найдена", result(table, R.string.table_item_gibdd_dtp, null));
        assertEquals("По указанному VIN не найдена информация о регистрации транспортного средства.",
                result(table, R.string.table_item_gibdd_owners, null));
        assertEquals("В базе залогов записей не найдено.", result(table, R.string.table_item_notar_zalog, null));
    }

    @Test
    public void wrongAnswersGetTheMessagesTheCodeGives() throws Exception {
        TableActivity table = check(enterScreen(), WITH_RECORDS);
        // The answer 1 is wrong for every check. The first expected text is the app's own string
        // resource; the others are site messages passed on with the prefix each check adds.
        assertEquals(app.getString(R.string.captcha_message_wrong_digits),
                result(table, R.string.table_item_baza_osago, "1"));
        String refused = "Проверка CAPTCHA не была пройдена из-за неверного введенного значения.";
        assertEquals(refused + "\n", result(table, R.string.table_item_gibdd_limits, "1"));
        assertEquals("Проверка завершилась ошибкой\nКод ошибки: 201, причина: " + refused,
                result(table, R.string.table_item_gibdd_owners, "1"));
        // This form differs from the one above only by the space after the newline, and the test
        // fixes each exactly as the code writes it.
        assertEquals("Проверка завершилась ошибкой\n Код ошибки: 201, причина: " + refused,
                result(table, R.string.table_item_gibdd_dtp, "1"));
        assertEquals("Цифры с картинки введены неверно.", result(table, R.string.table_item_notar_zalog, "1"));
    }

    @Test
    public void cancelOnlyClosesTheCaptcha() throws Exception {
        TableActivity table = check(enterScreen(), WITH_RECORDS);
        Dialog captcha = openCaptcha(table, R.string.table_item_gibdd_owners);
        assertEquals(View.GONE, table.findViewById(R.id.layoutProgressBar).getVisibility());
        // button2 is the negative button, which here only dismisses the captcha.
        click(captcha, android.R.id.button2);
        assertFalse(captcha.isShowing());
        // OK would have shown the progress overlay at once, before sending
        assertSame(captcha, ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, table.findViewById(R.id.layoutProgressBar).getVisibility());
    }
}
