package encoder;

/**
 * Gives the create form of a type index of the type picker.
 */
public class EncoderFactory {

    /**
     * 0 general text, 1 URL, 2 text, 3 contact, 4 e-mail, 5 SMS, 6 location, 7 phone, 8 calendar
     * event, 9 Wi-Fi, 10 "my contact", 11 a barcode format; null for any other index.
     */
    public EncoderFragment create(int index) {
        // Indices follow the picker's order. 0 and 2 both give TextForm, and 3 and 10 both give
        // ContactForm, so the form alone can't tell which entry was picked.
        switch (index) {
            case 0:
            case 2:
                return new TextForm();
            case 1:
                return new UrlForm();
            case 3:
            case 10:
                return new ContactForm();
            case 4:
                return new EmailForm();
            case 5:
                return new SmsForm();
            case 6:
                return new LocationForm();
            case 7:
                return new PhoneForm();
            case 8:
                return new CalendarForm();
            case 9:
                return new WifiForm();
            // FormatForm builds a plain text code when its arguments name no format.
            case 11:
                return new FormatForm();
            default:
                return null;
        }
    }
}
