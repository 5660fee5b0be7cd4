/*
 * Holds the Hungarian text of the service's terms of use as static constants, with no logic of its
 * own. A screen that shows the terms can read the short strings for the footer, the title and the
 * subtitle with its effective date, then the summary lines, then the sections. SUMMARY is a flat
 * array of plain sentences with no heading, while each inner array in SECTIONS is ordered: index 0
 * is the section heading and every later index is one paragraph. A section therefore always has at
 * least one element, and its paragraph count is its length minus one; the section on what is
 * stored, for example, has a heading plus nine paragraphs. Paragraph strings carry their markup
 * inline, namely literal <b> tags and a leading bullet character on list items, so anything that
 * shows them as raw text will show those characters too. Changing the wording, or the effective
 * date in the subtitle, only means editing these literals; the element order inside each section
 * must be kept.
 */
package hu.melnelix.app.data;

/** A szolgáltatás felhasználási feltételeinek szövege. */
public final class Terms {

    /**
     * The constructor is private and the class is final, so no instance or subclass can exist.
     * Every member is a static constant reached through the class name, and nothing in the class
     * ever needs an object of it.
     */
    private Terms() {
    }

    /** Lábléc szövege. */
    public static final String FOOT = "Melnelix · nem hivatalos KRÉTA-felület";
    /** A feltételek címe. */
    public static final String TITLE = "Általános Szerződési Feltételek";
    /** Alcím / hatálybalépés. */
    public static final String SUBTITLE = "Melnelix, diák felület · Hatályos: 2026. november 12-től";
    /** Összefoglaló sorok (címsor nélkül). */
    public static final String[] SUMMARY = {
        "A Melnelix nem hivatalos, ingyenes felület a KRÉTA-adataidhoz. A hivatalos adat mindig a KRÉTA-ban van.",
        "A KRÉTA-jelszavadat nem látjuk és nem tároljuk. A belépésed titkosítva a böngésződ sütijében van, nem a szerveren.",
        "Belépéskor te döntöd el, meddig maradj belépve. Közös gépen válassz rövid időt, és a végén lépj ki.",
        "A fiókodat és minden mentett adatodat bármikor törölheted a Beállításokban."
    };
    /** Szakaszok: az első elem a cím, utána a bekezdések (egyszerű <b> jelöléssel). */
    public static final String[][] SECTIONS = {
        {"A szolgáltatás",
         "A Melnelix (a továbbiakban: <b>szolgáltatás</b>) egy ingyenes webes felület, amely a KRÉTA e-napló diákoknak szóló adatait (jegyek, órarend, mulasztások, házi feladatok, számonkérések, feljegyzések) jeleníti meg, saját statisztikákkal, tervezővel és beállításokkal. A szolgáltatást a Melnelix fejlesztői (a továbbiakban: <b>üzemeltető</b>) működtetik.",
         "A szolgáltatás <b>nem hivatalos</b>: nem áll kapcsolatban a KRÉTA rendszer fejlesztőjével, üzemeltetőjével, sem az iskoláddal. Az adatokat a KRÉTA nyilvánosan nem dokumentált felületén keresztül, a te belépéseddel kérjük le. Ha egy adat eltér, mindig a KRÉTA-ban látható adat az irányadó."},
        {"Elfogadás",
         "A belépéskor a jelölőnégyzet bepipálásával elfogadod ezeket a feltételeket. Ha nem értesz egyet velük, ne használd a szolgáltatást.",
         "Ha még nem múltál 16 éves, a szolgáltatást csak a szülőd vagy a gondviselőd beleegyezésével használhatod."},
        {"Belépés és a belépés lejárata",
         "• <b>KRÉTA-belépés:</b> a jelszavadat a KRÉTA saját belépőoldalán adod meg. Mi nem látjuk és sehol nem tároljuk.",
         "• <b>A belépés tárolása:</b> a belépés után a KRÉTA által kiadott tokenek titkosítva és aláírva ennek a böngészőnek a sütijében maradnak. A szerver adatbázisában nincsenek tokenek. A sütit a böngésző nem tudja elolvasni vagy módosítani, csak a szerver tudja visszafejteni.",
         "• <b>Lejárat:</b> minden belépéskor kiválaszthatod, mennyi idő után járjon le (1 óra, 1 nap, 1 hét, 30 nap, 1 év vagy soha). A „Soha” beállítással addig maradsz belépve, amíg ki nem lépsz, vagy a böngésződ nem törli a sütit. A KRÉTA saját tokenjének érvényessége ettől független: ha azt a KRÉTA visszavonja vagy lejár, újra be kell lépned a KRÉTA-ban.",
         "• <b>Biztonság:</b> aki hozzáfér a böngésződhöz vagy a sütijeidhez, a nevedben használhatja a szolgáltatást. Közös vagy iskolai gépen válassz rövid lejáratot, és a végén lépj ki. A Beállításokban a „Kilépés mindenhonnan” minden eszközön érvényteleníti a belépést.",
         "• <b>E-mailes belépés:</b> ha a fiókodhoz e-mail címet és jelszót csatolsz, KRÉTA nélkül is beléphetsz. A jelszót csak sózott, egyirányú kivonatként (scrypt) tároljuk. E-mail címet nem igazolunk vissza, és levelet nem küldünk. E-mailes belépésnél az adott eszközön nincs KRÉTA-kapcsolat, ezért csak a korábban letöltött adatokat látod.",
         "• <b>Teszt fiók:</b> kitalált adatokkal, KRÉTA nélkül működik, és 7 nap után törlődik, ha nem csatoltál hozzá e-mail címet."},
        {"Milyen adatokat tárolunk",
         "A szerveren csak azt tároljuk, ami a működéshez kell:",
         "• <b>Fiók:</b> az iskola azonosítója, a KRÉTA-beli azonosítód, a neved, a fiók létrehozásának, az utolsó belépésnek és az utolsó használatnak az ideje.",
         "• <b>KRÉTA-adatok másolata:</b> a KRÉTA válaszai rövid ideig gyorsítótárban maradnak, hogy minél ritkábban kelljen a KRÉTA-hoz fordulni, és hogy hiba esetén is legyen mit mutatni.",
         "• <b>Beállítások:</b> a téma, a saját nevek, a saját házik és a többi, amit a felületen beállítasz.",
         "• <b>E-mailes belépés:</b> ha csatoltad, az e-mail címed és a jelszavad kivonata.",
         "• <b>Visszaélés elleni védelem:</b> a belépési próbálkozásokat IP-cím szerint legfeljebb egy óráig számoljuk.",
         "• <b>Hibák és üzenetek:</b> a szerverhibák, valamint az általad beküldött hibabejelentések, ötletek és üzenetek a hibakövető rendszerünkbe (GlitchTip) és a fejlesztők Discord-csatornájára kerülnek. A technikai adatokat (oldal, böngésző, legutóbbi hibák) csak akkor küldjük el, ha bejelölöd. Jelszó, token és süti sosem kerül bele.",
         "• <b>Névtelen használati statisztika (csak az alkalmazásban):</b> az app naponta legfeljebb néhány névtelen jelzést küld az Aptabase (EU-s szerver) szolgáltatásnak: hogy telepítve van, és hogy aznap, azon a héten, abban a hónapban megnyitották-e, valamint a telefon gyártóját és típusát, az Android és az app verzióját és a nyelvet. Ebből látjuk, hányan használják az appot. Név, jegy, KRÉTA-adat és felhasználó- vagy eszközazonosító nem kerül bele, így a jelzések nem köthetők személyhez.",
         "Az adataidat nem adjuk el, nem használjuk reklámra, és harmadik félnek csak a fent leírt hibakövetés, üzenetküldés és névtelen statisztika céljából továbbítjuk."},
        {"A felhasználó kötelezettségei",
         "• Csak a saját KRÉTA-fiókoddal lépj be, és ne add át másnak a belépésedet.",
         "• Ne próbáld a szolgáltatást vagy a KRÉTÁ-t túlterhelni, feltörni, automatizáltan lekérdezni, és ne használd mások adatainak megszerzésére.",
         "• A „Jótanuló mód” és a hasonló funkciók csak a te kijelződön változtatják meg a megjelenést. Ne használd őket arra, hogy másokat (például a szüleidet vagy a tanáraidat) megtévessz.",
         "Ha valaki megszegi ezeket a szabályokat, az üzemeltető a fiókját figyelmeztetés nélkül letilthatja vagy törölheti."},
        {"A felelősség korlátozása",
         "A szolgáltatás „ahogy van” alapon, ingyenesen működik. Nem garantáljuk, hogy mindig elérhető, hibátlan, vagy hogy az adatok pontosak és naprakészek. A KRÉTA változásai miatt egyes részek bármikor leállhatnak. Az átlagok, statisztikák, előrejelzések és a tervező csak tájékoztató jellegűek.",
         "A jogszabályok által megengedett mértékig az üzemeltető nem felel a szolgáltatás használatából vagy elérhetetlenségéből eredő károkért, például egy elmulasztott házi feladatéért vagy egy rosszul megjelenített jegyéért."},
        {"A fiók törlése és a szolgáltatás megszűnése",
         "A fiókodat és minden hozzá tartozó adatot (beállítások, nevek, saját házik, a KRÉTA-adatok másolata) bármikor törölheted: <b>Beállítások → Fiók és adatok → Fiók és adatok törlése</b>. A törlés nem vonható vissza. A KRÉTA-ban semmi nem változik.",
         "Az üzemeltető a szolgáltatást bármikor megszüntetheti. Ilyenkor a tárolt adatok is törlődnek."},
        {"A feltételek módosítása",
         "Ezek a feltételek módosulhatnak. A mindenkori változat ezen az oldalon olvasható, a hatálybalépés dátumával. Mivel minden belépéskor el kell fogadnod a feltételeket, a módosítás a következő belépésedtől érvényes rád."},
        {"Kapcsolat",
         "Kérdés, hiba vagy ötlet esetén írj nekünk a felület <b>📣 Hiba / ötlet</b> gombjával, vagy keress minket a Kapcsolatok oldalon található Discord-szerveren."}
    };
}
