package hu.melnelix.app.data;

import java.time.LocalDateTime;
import java.util.List;

/** Plain value types the screens read; Norm builds them from KRÉTA JSON. */
public final class Models {
    private Models() {}

    /** One grade. weight is the multiplier, 1.0 for 100%. value is null for text-only grades. */
    public static class Grade {
        public String id = "", subject = "", topic = "", teacher = "", mode = "", kind = "", type = "", typeLabel = "", text = "";
        public Integer value;
        public double weight = 1.0;
        public LocalDateTime date, recorded;
        public boolean isTerm;
    }

    public static class SubjectAvg {
        public final String subject;
        public final List<Grade> list;
        public final Double avg;

        public SubjectAvg(String subject, List<Grade> list, Double avg) {
            this.subject = subject;
            this.list = list;
            this.avg = avg;
        }
    }

    /** A timetable lesson. sub is the substitute teacher, "" when none. */
    public static class Lesson {
        public String id = "", subject = "", name = "", teacher = "", sub = "", room = "", topic = "", testId = "", hwId = "";
        public LocalDateTime start, end;
        public Integer nr;
        public boolean off, test, hw, fake;
    }

    public static class TestItem {
        public String id = "", subject = "", teacher = "", topic = "", kind = "";
        public LocalDateTime date;
        public Integer nr;
        public boolean own;
    }

    public static class Homework {
        public String id = "", subject = "", teacher = "", text = "";
        public LocalDateTime given, due;
        public boolean done, own;
    }

    public static class Absence {
        public LocalDateTime date;
        public String subject = "", type = "";
        public Integer nr;
        public boolean ok, na;
        public int late;
    }

    /** A raw endpoint answer: body is the text, data the parsed JSON, stale when served from cache. */
    public static class Raw {
        public final String body;
        public final Object data;
        public final boolean stale;

        public Raw(String body, Object data, boolean stale) {
            this.body = body;
            this.data = data;
            this.stale = stale;
        }
    }

    /** Own homework the user writes. due is an ISO date. */
    public static class Plan {
        public String id, subject, due, body;
        public boolean done;

        public Plan(String id, String subject, String due, String body, boolean done) {
            this.id = id;
            this.subject = subject;
            this.due = due;
            this.body = body;
            this.done = done;
        }
    }
}
