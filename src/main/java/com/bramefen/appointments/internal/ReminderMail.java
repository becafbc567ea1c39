package com.bramefen.appointments.internal;

import com.bramefen.settings.Country;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * An email to a customer, in Arabic or English: the reminder of a booked appointment, or the test
 * the owner sends to check the account.
 */
record ReminderMail(String subject, String text) {

    /** The test the owner sends from the reminder settings. */
    static ReminderMail test(String language, String shopName) {
        String shop = shopName == null ? "" : shopName.strip();
        if (english(language)) {
            return new ReminderMail(
                    shop.isEmpty() ? "Appointment reminders: a test" : shop + ": a test of the appointment reminders",
                    "This test shows that the appointment reminders can be emailed from this account.\n");
        }
        return new ReminderMail(
                shop.isEmpty() ? "تذكير المواعيد: رسالة تجربة" : shop + ": رسالة تجربة لتذكير المواعيد",
                "تُظهر هذه الرسالة أن تذكير المواعيد يمكن أن يُرسل من هذا الحساب.\n");
    }

    /**
     * The reminder of an appointment, with its day and time in the shop's zone, written the way the
     * shop's country writes dates.
     *
     * @param memberName who the customer is booked with; null when unknown
     */
    static ReminderMail of(String language, Country country, ZoneId zone, String shopName, String shopPhone,
            String customerName, String memberName, Instant startsAt) {
        boolean english = english(language);
        Locale locale = country == null
                ? Locale.of(english ? "en" : "ar")
                : Locale.of(english ? "en" : "ar", country.name());
        String day = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", locale).format(startsAt.atZone(zone));
        String time = AppointmentTimes.clockOf(startsAt, zone);
        String shop = shopName == null || shopName.isBlank() ? null : shopName.strip();
        String phone = shopPhone == null || shopPhone.isBlank() ? null : shopPhone.strip();

        if (english) {
            return new ReminderMail(
                    shop == null ? "Your appointment on " + day : "Your appointment at " + shop,
                    "Hello " + customerName + ",\n\n"
                            + "This is a reminder of your appointment" + (shop == null ? "" : " at " + shop)
                            + " on " + day + " at " + time
                            + (memberName == null ? "" : " with " + memberName) + ".\n"
                            + (phone == null ? "" : "If you can't come, please call us on " + phone + ".\n")
                            + (shop == null ? "" : "\n" + shop + "\n"));
        }
        return new ReminderMail(
                shop == null ? "تذكير بموعدك يوم " + day : "تذكير بموعدك في " + shop,
                "مرحباً " + customerName + "،\n\n"
                        + "نذكّرك بموعدك" + (shop == null ? "" : " في " + shop)
                        + " يوم " + day + " الساعة " + time
                        + (memberName == null ? "" : " مع " + memberName) + ".\n"
                        + (phone == null ? "" : "إن لم تستطع الحضور فاتصل بنا على " + phone + ".\n")
                        + (shop == null ? "" : "\n" + shop + "\n"));
    }

    private static boolean english(String language) {
        return "en".equals(language);
    }
}
