package com.cydevan.ume.u1308218679216;

import com.dorbezo.dorbezo.DorbeZo;

/**
 * Entry activity; all behaviour comes from DorbeZo.
 */
public class Main extends DorbeZo {

}
