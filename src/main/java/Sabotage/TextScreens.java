/*
 * Holds the game's menu label strings and fills Game's menu with fixed text. Each routine clears
 * the menu, adds lines through addLine, whose first number is passed through unchanged, and then
 * either opens the menu (controls) or shows the lines as a scroll starting at 0 (help and
 * credits).
 */
package Sabotage;

public class TextScreens {

    /**
     * Static labels shared by every caller, with no instance state.
     */
    static String levelLabel = "Nivel";
    static String gameOverLabel = "Fin del juego";
    static String playLabel = "Jugar";
    /**
     * Ordered off first, so index 0 is the off wording and index 1 the on wording; vibraOptions
     * follows the same order.
     */
    static String soundOptions[] = {
            "Sonido en Off", "Sonido en On"
    };
    static String vibraOptions[] = {
            "Vibra en Off", "Vibra en On"
    };
    static String controlsLabel = "Controles";
    static String creditsLabel = "Créditos";
    static String exitLabel = "Salir";
    static String continueLabel = "Continuar";
    static String tryAgainLabel = "Try Again";
    static String startLabel = "Empezar";

    /**
     * Unlike the other two screens, this one ends with openMenu rather than showScroll.
     */
    public static void showControlsMenu(Game g) {
        g.clearMenu();
        g.addLine(17, "Controles Menú");
        g.addLine(0, "* = Menú");
        g.addLine(0, "2 = arriba opción");
        g.addLine(0, "5 = seleccionar");
        g.addLine(0, "8 = bajar opción");
        g.openMenu();
    }

    /**
     * Lines holding a single space add blank lines between the controls section and the help
     * section.
     */
    public static void showHelp(Game g) {
        g.clearMenu();
        g.addLine(17, "Controles");
        g.addLine(0, " ");
        g.addLine(1, "Pulsa las");
        g.addLine(1, "Flechas");
        g.addLine(1, "para moverte");
        g.addLine(1, "y el boton");
        g.addLine(1, "central para");
        g.addLine(1, "usar el sable");
        g.addLine(0, " ");
        g.addLine(0, " ");
        g.addLine(17, "Ayuda");
        g.addLine(0, " ");
        g.addLine(0, "Mata a los");
        g.addLine(0, "enemigos con");
        g.addLine(0, "tus shurikens");
        g.addLine(0, "y katana.");
        g.addLine(0, "Encuentra más");
        g.addLine(0, "shurikens.");
        g.showScroll(0);
    }

    /**
     * Heading lines are followed by single-space lines for spacing, and the result is shown as a
     * scroll starting at 0.
     */
    public static void showCredits(Game g) {
        g.clearMenu();
        g.addLine(273, "SABOTAGE");
        g.addLine(0, " ");
        g.addLine(17, "Créditos");
        g.addLine(0, " ");
        g.addLine(0, "Gráficos por");
        g.addLine(2, "Pere Vidal");
        g.addLine(0, " ");
        g.addLine(0, "Programado por");
        g.addLine(2, "Lluis Ferrer");
        g.addLine(0, " ");
        g.addLine(17, "Desarrollado por");
        g.addLine(1, "Tiny Pixel Games");
        g.addLine(1, "2003");
        g.showScroll(0);
    }
}
