package app.chat;
public class AppContext {
    public static AppContext instance;
}
