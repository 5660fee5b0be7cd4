/*
 * Builds the grades screen. It shows a filtered list of grades grouped by subject, a term-grade
 * card, and a what-if calculator whose simulated grades live only in static fields. render()
 * builds the fixed search and term controls once, then renderBody() rebuilds everything below
 * them. Every user action changes a static field (q, term, open, sim, calcOpen) and calls
 * renderBody() again, so views are never patched in place. Because the state is static, filters,
 * expanded subjects and simulations are shared by all instances and survive the screen being
 * recreated. None of it is persisted, except the per-subject goals written through St.prefs.
 */
package hu.melnelix.app.ui;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.melnelix.app.MainActivity;
import hu.melnelix.app.R;
import hu.melnelix.app.data.Models;
import hu.melnelix.app.data.St;
import hu.melnelix.app.util.Dt;
import hu.melnelix.app.util.Fmt;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/** Jegyek — grades screen, incl. the on-screen grade calculator
 *  (per-subject grade simulation, target-average needs). The simulation is
 *  kept in static fields only and is never persisted. */
public final class GradesScreen extends Screen
{
	/**
	 * Search text, already lowercased with Locale.ROOT when stored; renderBody() trims it before
	 * matching.
	 */
	private static String q = "";
	/**
	 * Term filter key: "all", "1" or "2", matching the keys passed to the segment control in
	 * render().
	 */
	private static String term = "all";
	/**
	 * Subject keys whose cards are expanded. Toggled by the card header and added to when a
	 * per-subject simulation is submitted.
	 */
	private static final Set<String> open = new HashSet<>();

	/** Virtual calculator grade — view state only, never persisted. */
	private static final class Sim
	{
		/**
		 * Used as the identity of a simulated grade, so chips remove exactly one entry even when
		 * two sims have the same subject, value and weight.
		 */
		final long id = System.nanoTime();
		final String subject;
		final int value;
		final int weight; // percent, 10..500

		Sim(String s, int v, int w) { subject = s; value = v; weight = w; }

		/**
		 * Builds a throwaway grade each call. The percent weight becomes a factor, so 150 becomes
		 * 1.5, the scale the real grades' weight uses in needed() and gradeRow().
		 */
		Models.Grade asGrade()
		{
			Models.Grade g = new Models.Grade();
			g.value = value;
			g.weight = weight / 100.0;
			g.subject = subject;
			g.date = LocalDateTime.now();
			// Text fields are set to empty strings rather than left null, because code in this
			// class calls isEmpty() on these fields and concatenates them.
			g.topic = g.teacher = g.mode = g.kind = g.type = g.text = "";
			g.id = "sim" + id;
			return g;
		}
	}

	/**
	 * All simulated grades across subjects. The calculator shows all of them, and each subject
	 * card shows its own filtered slice.
	 */
	private static final List<Sim> sim = new ArrayList<>();
	/**
	 * Whether the calculator panel is expanded. It is forced to true when a grade is added from
	 * the global form, so the result is visible.
	 */
	private static boolean calcOpen = false;

	/**
	 * summary and body are assigned in render(), which must run before any renderBody() call.
	 */
	private TextView summary;
	private LinearLayout body;

	public GradesScreen(MainActivity a)
	{
		super(a);
	}

	@Override
	public String title()
	{
		return "Jegyek";
	}

	private static boolean inTerm(Models.Grade g)
	{
		if (term.equals("all"))
			return true;
		// getMonthValue() is 1-based, so subtracting 1 gives 0 for January and 8 for September.
		int m = g.date.getMonthValue() - 1; // 0..11
		// The first semester spans two calendar years: September to December plus January. For
		// example, February gives m = 1, so it belongs to term "2".
		boolean firstSem = m >= 8 || m == 0; // Sep..Jan
		// Any term key other than "1" selects the second semester.
		return term.equals("1") == firstSem;
	}

	private static List<Models.Grade> simOf(String subject)
	{
		return sim.stream().filter(s -> s.subject.equals(subject))
				.map(Sim::asGrade).collect(Collectors.toList());
	}

	/** Grades needed to clear `target` (weighted average unless the weighting
	 *  toggle is off). */
	private static Need needed(List<Models.Grade> list, double target)
	{
		// With weighting off, every grade counts as 1, so the same formula yields a plain mean.
		boolean weighted = St.prefs.weighted;
		double has = 0;
		double sum = 0;
		for (Models.Grade g : list)
		{
			double weight = weighted ? g.weight : 1;
			has += weight;
			sum += g.value * weight;
		}
		Need r = new Need();
		// An empty list never counts as met, because has stays 0.
		if (has > 0 && sum / has >= target)
		{
			r.ok = true;
			return r;
		}
		// Solves (sum + k·5·1) / (has + k) ≥ target for k, assuming the added grades have weight
		// 1. For example, grades 3 and 4 at weight 1 with target 4.5 give has = 2 and sum = 7, so
		// k = ceil(2 / 0.5) = 4, and (7 + 20) / 6 = 4.5.
		if (5 > target)
			r.five = (long) Math.ceil((target * has - sum) / (5 - target));
		// When target ≥ 4, fours can never reach it, so four stays -1 and no chip is shown.
		// Likewise a target of 5 or more leaves five at -1.
		if (4 > target)
			r.four = (long) Math.ceil((target * has - sum) / (4 - target));
		return r;
	}

	private static final class Need
	{
		boolean ok;
		/**
		 * -1 means that grade cannot reach the target. subjectCard() hides chips with negative
		 * counts.
		 */
		long five = -1, four = -1;
	}

	/** "▲ 0.05" / "▼ 0.08" colored diff between two averages; empty if either is missing. */
	private TextView diff(Double was, Double is)
	{
		if (was == null || is == null)
			return Ui.small(c(), "");
		double d = is - was;
		// The ±0.005 band matches two-decimal display. A change of 0.003 prints as "▲ 0.00" in the
		// muted color, not green or red.
		int col = d >= 0.005 ? Theme.g[5] : d <= -0.005 ? Theme.g[1] : Theme.muted;
		String txt = (d >= 0 ? "▲ " : "▼ ") + Fmt.f2(Math.abs(d));
		return Ui.text(c(), txt, 13, col, true);
	}

	@Override
	public void render(LinearLayout v)
	{
		// The summary text is filled later by renderBody(), which also re-runs on every filter
		// change.
		v.addView(summary = Ui.muted(c(), ""), Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		EditText search = Ui.input(c(), "Keresés tantárgy vagy téma szerint…", q);
		Ui.onText(search, s -> {
			// Stored lowercased so matching in renderBody() only has to lowercase the grade side.
			q = s.toLowerCase(Locale.ROOT);
			renderBody();
		});
		v.addView(search, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		v.addView(Ui.seg(c(), new String[] {
				"all", "1", "2"
		}, new String[] {
				"Egész év", "1. félév", "2. félév"
		}, term, k -> {
			term = k;
			renderBody();
		}), Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		body = Ui.vbox(c(), Theme.gap);
		v.addView(body, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// The first build of the body. Later rebuilds come from the listeners above.
		renderBody();
	}

	private void renderBody()
	{
		// Every rebuild starts from scratch, so any state a view holds (such as half-typed input)
		// is lost unless it is kept in a static field.
		body.removeAllViews();
		String query = q.trim();
		List<Models.SubjectAvg> grouped = new ArrayList<>();
		for (Models.SubjectAvg s : St.bySubject())
		{
			// Grades must pass both the term filter and the query. The query matches anywhere in
			// topic + subject key + display name, lowercased.
			List<Models.Grade> list = s.list.stream().filter(GradesScreen::inTerm)
					.filter(g -> query.isEmpty()
							|| (g.topic + g.subject + St.subjName(g.subject))
									.toLowerCase(Locale.ROOT).contains(query))
					.collect(Collectors.toList());
			// Subjects with no surviving grades are dropped, and averages are recomputed over the
			// filtered list only, so a search changes the shown averages.
			if (!list.isEmpty())
				grouped.add(new Models.SubjectAvg(s.subject, list, St.avgOf(list)));
		}
		List<Models.Grade> allG = new ArrayList<>();
		for (Models.SubjectAvg s : grouped)
			allG.addAll(s.list);
		// Counts and averages over the filtered grades only. Simulated grades are never included
		// here.
		summary.setText(allG.size() + " jegy · átlag " + Fmt.f2(St.avgOf(allG)));

		body.addView(calculator(grouped, allG), Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Term and year-end grades ignore both the search and the term filter.
		List<Models.Grade> termGrades = St.termGrades();
		if (!termGrades.isEmpty())
		{
			LinearLayout card = Ui.card(c(), "Félévi és év végi jegyek", null);
			LinearLayout rows = Ui.vbox(c(), 8);
			for (Models.Grade t : termGrades)
			{
				LinearLayout r = Ui.item(c());
				TextView gb = Ui.gradeBadge(c(), t.value == null ? "·" : String.valueOf(t.value),
						t.value == null ? null : (double) t.value, 36, 16);
				gb.setBackground(Ui.shape(Theme.gradeColor(t.value == null ? null : (double) t.value),
						10, Theme.accent, 2));
				r.addView(gb);
				// Label fallback: typeLabel, else mode, else the raw type with underscores turned
				// into spaces.
				String tl = !t.typeLabel.isEmpty() ? t.typeLabel :
						(t.mode.isEmpty() ? t.type.replace('_', ' ') : t.mode);
				r.addView(Rows.twoLine(c(), Ui.bold(c(), St.subjName(t.subject)),
						Ui.small(c(), tl)), Ui.grow());
				r.addView(Ui.icon(c(), R.drawable.ic_chevron_right, Theme.muted, 18));
				Rows.tappable(r, () -> Sheets.grade(act, t));
				rows.addView(r, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			card.addView(rows, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			body.addView(card, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		if (grouped.isEmpty())
		{
			LinearLayout card = Ui.card(c());
			card.addView(Ui.empty(c(), "Nincs a szűrésnek megfelelő jegy"));
			body.addView(card, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		if (!grouped.isEmpty())
			body.addView(Ui.small(c(), "Koppints egy tantárgyra a jegyeiért, egy jegyre a részleteiért."),
					Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		for (Models.SubjectAvg s : grouped)
			body.addView(subjectCard(s, grouped, !query.isEmpty()),
					Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	/** The grade calculator panel: global simulation (all subjects) folded
	 *  into the summary tiles and per-subject average lines. */
	private View calculator(List<Models.SubjectAvg> grouped, List<Models.Grade> allG)
	{
		LinearLayout card = Ui.card(c());

		LinearLayout head = Ui.hbox(c(), 8);
		head.setMinimumHeight(Ui.dp(32));
		LinearLayout headText = Ui.vbox(c(), 2);
		headText.addView(Ui.h3(c(), "🧮 Jegyszámoló"), Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		headText.addView(Ui.small(c(), "mi lenne az átlag, ha…"), Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		head.addView(headText, Ui.grow());
		ImageView chev = Ui.icon(c(), R.drawable.ic_expand_more, Theme.muted, 24);
		chev.setRotation(calcOpen ? 180 : 0);
		head.addView(chev);
		head.setOnClickListener(ignored -> {
			calcOpen = !calcOpen;
			renderBody();
		});
		card.addView(head, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		if (!calcOpen)
			return card;

		card.addView(simForm(null, grouped), Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		if (sim.isEmpty())
		{
			card.addView(Ui.small(c(),
							"Válassz tantárgyat, jegyet és súlyozást (%), majd koppints a Kipróbálra. Tantárgyanként is kipróbálhatsz jegyet lent."),
					Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			return card;
		}

		card.addView(simChips(sim, true), Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// before/after averages with the simulation folded in
		List<Models.Grade> withSim = new ArrayList<>(allG);
		// A simulation only affects the totals if its subject survives the current filters. Its
		// chip is still listed above.
		for (Sim s : sim)
			if (grouped.stream().anyMatch(g -> g.subject.equals(s.subject)))
				withSim.add(s.asGrade());
		Double totalBefore = St.avgOf(allG);
		Double totalSim = St.avgOf(withSim);

		// Subjects whose average is null are left out of the mean of subject averages, on both the
		// before and after side.
		List<Double> bases = new ArrayList<>();
		List<Double> sims = new ArrayList<>();
		for (Models.SubjectAvg g : grouped)
		{
			List<Models.Grade> w = new ArrayList<>(g.list);
			w.addAll(simOf(g.subject));
			if (g.avg != null)
				bases.add(g.avg);
			Double simAvg = St.avgOf(w);
			if (simAvg != null)
				sims.add(simAvg);
		}
		// Gives every subject equal weight, unlike totalBefore, which pools all grades together.
		Double subjectsBefore = bases.isEmpty() ? null : bases.stream().mapToDouble(x -> x).average().getAsDouble();
		Double subjectsSim = sims.isEmpty() ? null : sims.stream().mapToDouble(x -> x).average().getAsDouble();

		card.addView(summaryItem("Összes jegy átlaga", Fmt.f2(totalBefore) + " → " + Fmt.f2(totalSim),
						diff(totalBefore, totalSim)),
				Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		card.addView(summaryItem("Tantárgyi átlagok átlaga", Fmt.f2(subjectsBefore) + " → " + Fmt.f2(subjectsSim),
						diff(subjectsBefore, subjectsSim)),
				Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Lists only subjects that have at least one simulated grade.
		for (Models.SubjectAvg g : grouped)
		{
			if (sim.stream().noneMatch(s -> s.subject.equals(g.subject)))
				continue;
			List<Models.Grade> w = new ArrayList<>(g.list);
			w.addAll(simOf(g.subject));
			Double sa = St.avgOf(w);
			LinearLayout row = Ui.item(c());
			row.addView(Ui.bold(c(), St.subjName(g.subject)), Ui.grow());
			row.addView(Ui.body(c(), Fmt.f2(g.avg) + " → "));
			row.addView(Ui.bold(c(), Fmt.f2(sa)));
			row.addView(diff(g.avg, sa));
			card.addView(row, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		// Clears simulations for every subject, including ones hidden by the current filters.
		card.addView(Ui.smallButton(c(), "Összes kipróbált jegy törlése", 2, () -> {
			sim.clear();
			renderBody();
		}), Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return card;
	}

	private View summaryItem(String name, String value, View right)
	{
		LinearLayout r = Ui.item(c());
		r.addView(Rows.twoLine(c(), Ui.small(c(), name), Ui.bold(c(), value)),
				Ui.grow());
		r.addView(right);
		return r;
	}

	private View simChips(List<Sim> list, boolean withSubject)
	{
		Ui.Flow fl = Ui.flow(c(), 6);
		for (Sim s : list)
		{
			String label = (withSubject ? St.subjName(s.subject) + " · " : "")
					+ s.value + " · " + s.weight + "%  ✕";
			TextView chip = Ui.chip(c(), label);
			chip.setOnClickListener(ignored -> {
				// Removes from the shared list by id. Chips shown inside a subject card therefore
				// also change the global calculator.
				sim.removeIf(x -> x.id == s.id);
				renderBody();
			});
			fl.addView(chip);
		}
		return fl;
	}

	/** value + weight + subject → "+ Kipróbál" form, shared by the global
	 *  calculator (no fixed subject, shows a subject picker) and per-subject panels. */
	private View simForm(String forSubject, List<Models.SubjectAvg> grouped)
	{
		LinearLayout form = Ui.vbox(c(), 8);
		// A one-element array so the lambdas below can update it. The default is the first
		// subject, matching the picker's initial index 0. It is null only when no subject passes
		// the filters.
		final String[] subj = {forSubject != null ? forSubject : (grouped.isEmpty() ? null : grouped.get(0).subject)};
		if (forSubject == null)
		{
			List<String> names = grouped.stream().map(g -> St.subjName(g.subject)).collect(Collectors.toList());
			form.addView(Ui.select(c(), names, 0, i -> subj[0] = grouped.get(i).subject),
					Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		final int[] val = {5};
		LinearLayout nums = Ui.hbox(c(), 8);
		// The initial index 0 matches the default value 5, and index i maps to grade 5 - i, so
		// "3-as" at index 2 yields 3.
		nums.addView(Ui.select(c(), Arrays.asList("5-ös", "4-es", "3-as", "2-es", "1-es"), 0,
						i -> val[0] = 5 - i),
				Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		EditText weight = Ui.numberInput(c(), "Súly %", "100");
		nums.addView(weight, Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		nums.addView(Ui.button(c(), "+ Kipróbál", 1, () -> {
			// The weight is read only when the button is pressed. An unparseable entry reaches the
			// range check as null and is rejected.
			Double w = Fmt.parse(weight.getText().toString());
			if (subj[0] == null)
			{
				act.toast("Nincs tantárgy");
				return;
			}
			// Accepts 10 to 500 percent, the range the Sim weight field assumes. Fractional input
			// is then rounded, so 99.6 is stored as 100.
			if (w == null || w < 10 || w > 500)
			{
				act.toast("A súlyozás 10 és 500% között legyen");
				return;
			}
			sim.add(new Sim(subj[0], val[0], (int) Math.round(w)));
			// Expands whichever panel submitted the grade, so the new average is visible after the
			// rebuild.
			if (forSubject == null)
				calcOpen = true;
			else
				open.add(forSubject);
			renderBody();
		}));
		form.addView(nums, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return form;
	}

	private View subjectCard(Models.SubjectAvg sa, List<Models.SubjectAvg> grouped, boolean searching)
	{
		// A per-subject goal, when stored, overrides the global target.
		double globalTarget = St.prefs.targetAvg;
		Double subjectGoal = St.prefs.subjectGoals.get(sa.subject);
		final double tgt = subjectGoal != null ? subjectGoal : globalTarget;
		// While searching, every matching card is forced open and the header toggle is not
		// attached (see below), so the open set is left untouched.
		boolean isOpen = searching || open.contains(sa.subject); // search auto-expands
		LinearLayout card = Ui.card(c());

		// trend: average of the first three grades in the list vs the rest
		double trend = 0;
		// Needs at least four grades so that both parts are non-empty. For example, first three
		// averaging 4.67 against the rest averaging 4.0 gives trend 0.67 and shows "▲ javuló".
		if (sa.list.size() >= 4)
		{
			Double r3 = St.avgOf(sa.list.subList(0, 3));
			Double rest = St.avgOf(sa.list.subList(3, sa.list.size()));
			if (r3 != null && rest != null)
				trend = r3 - rest;
		}

		LinearLayout header = Ui.hbox(c(), 12);
		header.setMinimumHeight(Ui.dp(48));
		LinearLayout text = Ui.vbox(c(), 3);
		TextView subjectName = Ui.h3(c(), St.subjName(sa.subject));
		subjectName.setMaxLines(2);
		subjectName.setEllipsize(TextUtils.TruncateAt.END);
		text.addView(subjectName, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		LinearLayout stats = Ui.hbox(c(), 6);
		stats.addView(Ui.small(c(), sa.list.size() + " jegy"));
		if (Math.abs(trend) >= 0.005)
			stats.addView(Ui.text(c(), trend > 0 ? "▲ javuló" : "▼ romló", 12,
					trend > 0 ? Theme.g[5] : Theme.g[1], true));
		text.addView(stats, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		header.addView(text, Ui.grow());

		header.addView(Ui.gradeBadge(c(), Fmt.f2(sa.avg), sa.avg, 56, 17), Ui.lp(Ui.dp(62), Ui.dp(40)));
		ImageView chev = Ui.icon(c(), R.drawable.ic_expand_more, Theme.muted, 24);
		chev.setRotation(isOpen ? 180 : 0);
		header.addView(chev);
		card.addView(header, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		if (!searching)
			header.setOnClickListener(ignored -> {
				// Toggle: if remove() finds nothing, the subject was closed, so it is added.
				if (!open.remove(sa.subject))
					open.add(sa.subject);
				renderBody();
			});

		if (!isOpen)
			return card;

		LinearLayout gl = Ui.vbox(c(), 8);
		for (Models.Grade g : sa.list)
			gl.addView(gradeRow(g), Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		card.addView(gl, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		card.addView(Ui.divider(c()));

		// Computed from the filtered real grades only. Simulated grades in this subject do not
		// reduce what is needed.
		Need n = needed(sa.list, tgt);
		LinearLayout goalRow = Ui.hbox(c(), 10);
		goalRow.addView(Ui.muted(c(), "Cél ennél a tárgynál:"), Ui.grow());
		EditText goalIn = Ui.numberInput(c(), "", Fmt.num(tgt));
		goalIn.setGravity(Gravity.CENTER);
		goalIn.setOnFocusChangeListener((view, has) -> {
			if (has)
				return;
			Double pv = Fmt.parse(goalIn.getText().toString());
			// The value is saved when focus is lost. Input is clamped to 1..5 (6 becomes 5, 0.5
			// becomes 1), and an unparseable entry stores the global target as this subject's
			// goal.
			St.prefs.subjectGoals.put(sa.subject, pv != null ? Math.min(5, Math.max(1, pv)) : globalTarget);
			St.persist();
			// Deferred with post() so the rebuild runs after the focus callback returns, rather
			// than removing this field while it is still handling the event.
			view.post(this::renderBody);
		});
		goalIn.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// Done only clears focus, which triggers the save above. Returning false leaves the
		// default handling in place.
		goalIn.setOnEditorActionListener((view, a, e) -> {
			view.clearFocus();
			return false;
		});
		goalRow.addView(goalIn, Ui.lp(
				Ui.dp(84), LinearLayout.LayoutParams.WRAP_CONTENT));
		card.addView(goalRow, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		Ui.Flow needRow = Ui.flow(c(), 6);
		if (n.ok)
			needRow.addView(Ui.chip(c(), "✓ a cél teljesítve", 1));
		else
		{
			if (n.five >= 0)
				needRow.addView(Ui.chip(c(), n.five + " db 5-ös kell", 2));
			if (n.four >= 0)
				needRow.addView(Ui.chip(c(), n.four + " db 4-es kell", 2));
		}
		card.addView(needRow, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// per-subject grade simulation
		card.addView(Ui.small(c(), "Jegy kipróbálása ennél a tárgynál:"),
				Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		card.addView(simForm(sa.subject, grouped), Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Only this subject's simulations are shown, and their chips are created without the
		// subject prefix.
		List<Sim> subjectSims = sim.stream().filter(s -> s.subject.equals(sa.subject)).collect(Collectors.toList());
		if (!subjectSims.isEmpty())
		{
			card.addView(simChips(subjectSims, false), Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			// The new average folds this subject's simulated grades into its filtered real grades.
			List<Models.Grade> w = new ArrayList<>(sa.list);
			w.addAll(simOf(sa.subject));
			Double ns = St.avgOf(w);
			LinearLayout newRow = Ui.item(c());
			newRow.addView(Ui.muted(c(), "Új átlag ennél a tárgynál"), Ui.grow());
			newRow.addView(Ui.bold(c(), Fmt.f2(sa.avg) + " → " + Fmt.f2(ns)));
			newRow.addView(diff(sa.avg, ns));
			card.addView(newRow, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			card.addView(Ui.smallButton(c(), "Kipróbált jegyek törlése", 2, () -> {
				sim.removeIf(s -> s.subject.equals(sa.subject));
				renderBody();
			}), Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		return card;
	}

	private View gradeRow(Models.Grade g)
	{
		LinearLayout row = Ui.item(c());
		String txt = g.value == null ? "·" : String.valueOf(g.value);
		row.addView(Ui.gradeBadge(c(), txt, g.value == null ? null : (double) g.value, 38, 17));

		// Title fallback: topic, else mode, else a generic label.
		TextView title = Ui.bold(c(), !g.topic.isEmpty() ? g.topic : (g.mode.isEmpty() ? "Érdemjegy" : g.mode));
		title.setMaxLines(2);
		title.setEllipsize(TextUtils.TruncateAt.END);
		// Mode is repeated here only when the topic took the title. The weight is shown only when
		// it differs from 1 (0.5 shows "50%"). Empty parts are dropped so no stray separators
		// appear.
		String detailsText = String.join(" · ", Arrays.stream(new String[] {
						g.topic.isEmpty() ? "" : g.mode,
						g.weight != 1 ? Math.round(g.weight * 100) + "%" : "",
						Dt.fmtDate(g.date)
				})
				.filter(e -> !e.isEmpty()).toArray(String[]::new));
		TextView details = Ui.small(c(), detailsText);
		details.setSingleLine(true);
		details.setEllipsize(TextUtils.TruncateAt.END);
		row.addView(Rows.twoLine(c(), title, details), Ui.grow());

		row.addView(Ui.icon(c(), R.drawable.ic_chevron_right, Theme.muted, 18));
		// Each row opens the detail sheet for its own grade; the lambda captures that grade.
		Rows.tappable(row, () -> Sheets.grade(act, g));
		return row;
	}
}
