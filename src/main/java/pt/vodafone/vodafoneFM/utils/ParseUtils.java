package pt.vodafone.vodafoneFM.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class para analisar data
 */
public class ParseUtils {
    /**
     * Validação da data
     * @param date, defaultValue
     * @return a data conforme validação
     */
    public static Date parseDate(String date, Date defaultValue) {
        // Null, empty or unparsable input returns defaultValue as given.
        Date value = defaultValue;

        if (date != null && !date.equalsIgnoreCase("")) {
            SimpleDateFormat df;
            // The pattern is chosen from the text. A '+', a '-' offset or a 'Z' after the 'T' means
            // a zone offset, a space means date plus seconds, and a ':' means 'T' with hours and
            // minutes. Anything else is date only.
            if (date.contains("+") || date.matches(".*T.*(-\\d\\d:?\\d\\d|Z)")) {
                df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            }
            else if (date.contains(" ")) {
                df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            }
            else if (date.contains(":")) {
                df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
            }
            else {
                df = new SimpleDateFormat("yyyy-MM-dd");
            }
            try {
                value = df.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }


        return value;
    }

    /**
     * Validação do boolean
     * @param bool
     * @return true se o valor for "1"
     */
    public static boolean parseBoolean(String bool) {
        // bool must not be null. Only "1" gives true.
        return bool.equalsIgnoreCase("1");
    }
}
