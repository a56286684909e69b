/*
 * Holds one rotating week of a timetable as one Lesson array per day, each lessonsAmount long.
 * Saturday and Sunday are allocated only with extra days. Days are addressed by number, 1 for
 * Monday to 7 for Sunday, and lessons by zero-based index.
 */
package com.elsatec.timetable.objects;

public class Day {
  public Lesson[] monday;
  public Lesson[] tuesday;
  public Lesson[] wednesday;
  public Lesson[] thursday;
  public Lesson[] friday;
  public Lesson[] saturday;
  public Lesson[] sunday;
  public boolean hasExtraDays;

  //default constructor
  public Day() {
  }

  public Day(int lessonsAmount, boolean hasExtraDays) {
    this.hasExtraDays = hasExtraDays;
    monday = new Lesson[lessonsAmount];
    tuesday = new Lesson[lessonsAmount];
    wednesday = new Lesson[lessonsAmount];
    thursday = new Lesson[lessonsAmount];
    friday = new Lesson[lessonsAmount];
    if (hasExtraDays) {
      saturday = new Lesson[lessonsAmount];
      sunday = new Lesson[lessonsAmount];
    }
  }

  /**
   * Returns null for a day that was never allocated or a number outside 1 to 7. An index past the
   * end of the array throws instead.
   */
  public Lesson getLesson(int day, int lesson) {
    /*
     * 1 = Monday ...
     * 7 = Sunday
     * */
    switch(day) {
      case 1: return monday == null ? null : monday[lesson];
      case 2: return tuesday == null ? null : tuesday[lesson];
      case 3: return wednesday == null ? null :wednesday[lesson];
      case 4: return thursday == null ? null :thursday[lesson];
      case 5: return friday == null ? null :friday[lesson];
      case 6: return saturday == null ? null :saturday[lesson];
      case 7: return sunday == null ? null :sunday[lesson];
      default: return null;
    }

  }
  public void setLesson(Lesson lesson, int day, int index) {
    switch(day) {
      // Days 1 to 5 are written directly, and a day outside 1 to 7 is ignored.
      case 1: monday[index] = lesson; break;
      case 2: tuesday[index] = lesson; break;
      case 3: wednesday[index] = lesson; break;
      case 4: thursday[index] = lesson; break;
      case 5: friday[index] = lesson; break;
      // A weekend day is allocated on first use, sized like Friday. For example, with 8 lessons
      // per day, setLesson(x, 6, 2) creates an 8-slot Saturday and fills index 2.
      case 6: if(saturday == null) saturday = new Lesson[friday.length]; saturday[index] = lesson; break;
      case 7: if(sunday == null) sunday = new Lesson[friday.length];sunday[index] = lesson; break;
    }
  }
}
