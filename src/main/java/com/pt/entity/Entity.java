package com.pt.entity;

import java.io.Serializable;

/**
 * 实体类基类，为实现Serializable接口。
 */
public class Entity implements Serializable
{

}
