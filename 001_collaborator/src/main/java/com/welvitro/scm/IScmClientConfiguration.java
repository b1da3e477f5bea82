package com.welvitro.scm;

/**
 * A working copy of an SCM: where it is and how to reach its SCM.
 */
public interface IScmClientConfiguration {
    IScmSystem getScmSystem();
}
