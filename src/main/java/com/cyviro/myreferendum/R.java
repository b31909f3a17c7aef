package com.cyviro.myreferendum;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int padding_large=0x7f050002;
        public static final int padding_medium=0x7f050001;
        public static final int padding_small=0x7f050000;
    }
    public static final class drawable {
        public static final int encuesta_bg=0x7f020000;
        public static final int ic_action_search=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int ic_menu_friendslist=0x7f020003;
        public static final int logo=0x7f020004;
        public static final int row_arrow=0x7f020005;
    }
    public static final class id {
        public static final int about=0x7f090000;
        public static final int columns=0x7f090002;
        public static final int listRef=0x7f090001;
        public static final int titles=0x7f090003;
        public static final int pregunta=0x7f090004;
        public static final int descripcion=0x7f090005;
        public static final int respuestas=0x7f090006;
        public static final int fecha_inicio=0x7f090007;
        public static final int fecha_fin=0x7f090009;
        public static final int hora_inicio=0x7f090008;
        public static final int hora_fin=0x7f09000a;
        public static final int publico=0x7f09000b;
        public static final int participantes=0x7f09000c;
        public static final int resultStub=0x7f09000d;
        public static final int encuestaStub=0x7f09000f;
        public static final int resultParent=0x7f09000e;
        public static final int encuestaParent=0x7f090010;
        public static final int image_splash=0x7f090011;
        public static final int dni=0x7f090013;
        public static final int form_dni=0x7f090012;
        public static final int container=0x7f090014;
        public static final int favorite=0x7f090015;
        public static final int question=0x7f090016;
        public static final int opciones=0x7f090017;
        public static final int contestar=0x7f090018;
        public static final int total=0x7f090019;
        public static final int webview=0x7f09001a;
        public static final int newRef=0x7f09001b;
        public static final int myRefs=0x7f09001c;
        public static final int menu_settings=0x7f09001d;
        public static final int menu_about=0x7f09001e;
    }
    public static final class layout {
        public static final int activity_about=0x7f030000;
        public static final int activity_currentreferendums=0x7f030001;
        public static final int activity_futurereferendums=0x7f030002;
        public static final int activity_loading=0x7f030003;
        public static final int activity_main=0x7f030004;
        public static final int activity_myreferendums=0x7f030005;
        public static final int activity_newreferendum=0x7f030006;
        public static final int activity_oldreferendums=0x7f030007;
        public static final int activity_referendum=0x7f030008;
        public static final int activity_splash=0x7f030009;
        public static final int row_list=0x7f03000a;
        public static final int stub_encuesta=0x7f03000b;
        public static final int stub_result=0x7f03000c;
        public static final int webview=0x7f03000d;
    }
    public static final class menu {
        public static final int activity_main=0x7f080000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int hello_world=0x7f060001;
        public static final int menu_settings=0x7f060002;
        public static final int title_activity_main=0x7f060003;
        public static final int info_dni=0x7f060004;
    }
    public static final class style {
        public static final int AppTheme=0x7f070000;
    }
    public static final class xml {
        public static final int settings=0x7f040000;
    }
}
