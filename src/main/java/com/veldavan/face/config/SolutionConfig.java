package com.veldavan.face.config;

/** Settings of the whole solution; its guide page wins over the client config's. */
public class SolutionConfig {
    public NavigatePage navi;
}
